/*
 * Carries a reduced record (id, category, creation and expiry times, a display text and an intent
 * URL) and moves it through an Android Parcel. The constructor assigns all six fields.
 * writeToParcel and the Parcel constructor, reached through CREATOR, use the matching order long,
 * string, long, long, string, string. The class has no setters.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 駆け付けデータクラス。
 */
public class ApplianceDisplayData implements Parcelable {
    private long mId;
    private String mCategory;
    private long mCreatedAt;
    private long mExpire;
    private String mDisplayText;
    private String mIntentUrl;

    /**
     * コンストラクタ。
     *
     * @param id          id.
     * @param category    カテゴリー.
     * @param createdAt   作成時間.
     * @param expire      有効期限.
     * @param displayText テキスト.
     * @param intentUrl   IntentURL.
     */
    public ApplianceDisplayData(long id, String category, long createdAt, long expire,
            String displayText, String intentUrl) {
        this.mId = id;
        this.mCategory = category;
        this.mCreatedAt = createdAt;
        this.mExpire = expire;
        this.mDisplayText = displayText;
        this.mIntentUrl = intentUrl;
    }

    /**
     * Reads in the same order writeToParcel writes. A mismatch would silently shift values between
     * fields of the same type.
     */
    protected ApplianceDisplayData(Parcel in) {
        mId = in.readLong();
        mCategory = in.readString();
        mCreatedAt = in.readLong();
        mExpire = in.readLong();
        mDisplayText = in.readString();
        mIntentUrl = in.readString();
    }

    /**
     * Returns 0 because only longs and strings are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mCategory);
        dest.writeLong(mCreatedAt);
        dest.writeLong(mExpire);
        dest.writeString(mDisplayText);
        dest.writeString(mIntentUrl);
    }

    /**
     * Android uses this field to recreate instances; it calls the Parcel constructor, and newArray
     * returns an empty array of the given size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ApplianceDisplayData createFromParcel(Parcel in) {
            return new ApplianceDisplayData(in);
        }

        @Override
        public ApplianceDisplayData[] newArray(int size) {
            return new ApplianceDisplayData[size];
        }
    };

    /**
     * カテゴリーを返す。
     *
     * @return String
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * createdAtを返す。
     *
     * @return long
     */
    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * getDisplayTextを返す。
     *
     * @return String
     */
    public String getDisplayText() {
        return mDisplayText;
    }

    /**
     * expireを返す。
     *
     * @return long
     */
    public long getExpire() {
        return mExpire;
    }

    /**
     * Returns the id given to the constructor or read from the Parcel.
     */
    public long getId() {
        return mId;
    }

    /**
     * getIntentUrlを返す。
     *
     * @return String
     */
    public String getIntentUrl() {
        return mIntentUrl;
    }

}
