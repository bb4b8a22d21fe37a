/*
 * Holds one record with an id, behavior, category, creation and expiry times, a read flag kept as
 * an int, and a map of string details, and moves it through an Android Parcel. writeToParcel and
 * the Parcel constructor (reached through CREATOR) must keep the same field order. The detail map
 * travels as a Serializable, so the receiving side gets a deserialized copy rather than the
 * sender's map. The public constructor stores the caller's map by reference, so later changes the
 * caller makes to it show through getDetailData.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 駆け付けデータクラス。
 */
public class ApplianceData implements Parcelable {
    private long mId;
    private String mBehavior;
    private String mCategory;
    private long mCreatedAt;
    private long mExpire;
    /**
     * Read state kept as an int. isRead treats only the value 1 as read.
     */
    private int mIsRead;
    private HashMap<String, String> mDetailData;

    /**
     * コンストラクタ。
     *
     * @param id id.
     * @param behavior behavior.
     * @param category カテゴリー.
     * @param createdAt 作成時間.
     * @param expire 有効期限.
     * @param isRead 既読・未読フラグ.
     * @param detail details.
     */
    public ApplianceData(long id, String behavior, String category, long createdAt, long expire,
            int isRead, HashMap<String, String> detail) {
        this.mId = id;
        this.mBehavior = behavior;
        this.mCategory = category;
        this.mCreatedAt = createdAt;
        this.mExpire = expire;
        this.mIsRead = isRead;
        this.mDetailData = detail;
    }

    /**
     * Must mirror writeToParcel field for field: long, two strings, two longs, an int, then the
     * serialized map.
     */
    protected ApplianceData(Parcel in) {
        mId = in.readLong();
        mBehavior = in.readString();
        mCategory = in.readString();
        mCreatedAt = in.readLong();
        mExpire = in.readLong();
        mIsRead = in.readInt();
        // The map was written with writeSerializable, so it is read back as a fresh object and
        // cast to HashMap.
        mDetailData = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mBehavior);
        dest.writeString(mCategory);
        dest.writeLong(mCreatedAt);
        dest.writeLong(mExpire);
        dest.writeInt(mIsRead);
        dest.writeSerializable(mDetailData);
    }

    /**
     * Static factory Android uses to rebuild instances; it delegates to the Parcel constructor
     * above.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ApplianceData createFromParcel(Parcel in) {
            return new ApplianceData(in);
        }

        @Override
        public ApplianceData[] newArray(int size) {
            return new ApplianceData[size];
        }
    };

    /**
     * behaviorを返す。
     *
     * @return String
     */
    public String getBehavior() {
        return mBehavior;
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
     * @return HashMap
     */
    public HashMap getDetailData() {
        return mDetailData;
    }

    /**
     * expireを返す。
     *
     * @return long
     */
    public long getExpire() {
        return mExpire;
    }

    public long getId() {
        return mId;
    }

    /**
     * 既読かどうか？
     * @return boolean
     */
    public boolean isRead() {
        // Examples: mIsRead 1 gives true, while 0, 2 or -1 all give false.
        return mIsRead == 1;
    }
}
