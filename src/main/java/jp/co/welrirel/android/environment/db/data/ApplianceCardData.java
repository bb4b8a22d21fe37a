/*
 * Holds one card's fields (id, category, creation and expiry times, title, detail, intent and
 * image URLs, button text) and lets the object pass through an Android Parcel. The public
 * constructor fills every field directly. writeToParcel flattens the fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order. Fields are
 * set only while the object is built and are read through getters; there are no setters.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 駆け付けカードのデータクラス。
 */
public class ApplianceCardData implements Parcelable {
    private String mCategory;
    private long mCreatedAt;
    private long mExpire;
    private String mTitle;
    private String mDetail;
    private String mIntentUrl;
    private String mImageUrl;
    private String mButtonText;
    private long mId;

    /**
     * コンストラクタ。
     *
     * @param id id.
     * @param category カテゴリー.
     * @param createdAt 作成時間.
     * @param expire 有効期限.
     * @param title タイトル.
     * @param detail details.
     * @param intent_url intent URL.
     * @param img_url image URL.
     * @param button button文字列.
     */
    public ApplianceCardData(long id, String category, long createdAt, long expire, String title,
            String detail, String intent_url, String img_url, String button) {
        this.mId = id;
        this.mCategory = category;
        this.mCreatedAt = createdAt;
        this.mExpire = expire;
        this.mTitle = title;
        this.mDetail = detail;
        this.mIntentUrl = intent_url;
        this.mImageUrl = img_url;
        this.mButtonText = button;
    }

    /**
     * Reads in exactly the order writeToParcel writes: long id, string category, two longs
     * (created, expire), then five strings. Reordering or adding a field on one side only would
     * shift every later read and put values into the wrong fields.
     */
    protected ApplianceCardData(Parcel in) {
        mId = in.readLong();
        mCategory = in.readString();
        mCreatedAt = in.readLong();
        mExpire = in.readLong();
        mTitle = in.readString();
        mDetail = in.readString();
        mIntentUrl = in.readString();
        mImageUrl = in.readString();
        mButtonText = in.readString();
    }

    /**
     * Returns 0 because only longs and strings are written, with no file descriptors.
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
        dest.writeString(mTitle);
        dest.writeString(mDetail);
        dest.writeString(mIntentUrl);
        dest.writeString(mImageUrl);
        dest.writeString(mButtonText);
    }

    /**
     * Android finds this static field to rebuild instances. createFromParcel hands the Parcel to
     * the protected constructor, and newArray allocates an empty typed array of the requested
     * size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ApplianceCardData createFromParcel(Parcel in) {
            return new ApplianceCardData(in);
        }

        @Override
        public ApplianceCardData[] newArray(int size) {
            return new ApplianceCardData[size];
        }
    };

    /**
     * buttonTextを返す。
     *
     * @return String
     */
    public String getButtonText() {
        return mButtonText;
    }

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
     * detailを返す。
     *
     * @return String
     */
    public String getDetail() {
        return mDetail;
    }

    /**
     * Returns the expiry value exactly as stored; nothing here compares it with the current time.
     */
    public long getExpire() {
        return mExpire;
    }

    public long getId() {
        return mId;
    }

    /**
     * imageを返す。
     *
     * @return String
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * intentUrlを返す。
     *
     * @return String
     */
    public String getIntentUrl() {
        return mIntentUrl;
    }

    /**
     * タイトルを返す。
     *
     * @return String
     */
    public String getTitle() {
        return mTitle;
    }
}
