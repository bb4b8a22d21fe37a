/*
 * Parcelable value object for one event: id, name, kana reading, begin and end times, float
 * coordinates, place, and two genres, each with a name and an int id. Fields are set only in the
 * constructor and read through getters. The private Parcel constructor rebuilds an instance by
 * reading values in the same order writeToParcel writes them.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * イベント情報を格納したクラス<br>
 * ジャンルは1つの場合と2つ持つ場合がある
 */
public class EventData implements Parcelable {

    private String mId;
    private String mName;
    private String mKana;
    private long mBeginTime;
    private long mEndTime;
    private float mLatitude;
    private float mLongitude;
    private String mGenre1;
    private String mGenre2;
    private String mPlace;
    private int mGenreId1;
    private int mGenreId2;

    /**
     * The startTime argument is stored as the begin time returned by getBeginTime. No check
     * relates begin to end or limits the coordinate ranges. Coordinates are float, so they keep
     * about seven significant decimal digits.
     */
    public EventData(final String id, final String name, final String kana, final long startTime,
            final long endTime, final float latitude, final float longitude,
            final String genre1, final String genre2, final String place, final int genreId1, final int genreId2)
    {
        mId = id;
        mName = name;
        mKana = kana;
        mBeginTime = startTime;
        mEndTime = endTime;
        mLatitude = latitude;
        mLongitude = longitude;
        mGenre1 = genre1;
        mGenre2 = genre2;
        mPlace = place;
        mGenreId1 = genreId1;
        mGenreId2 = genreId2;
    }

    public static final Parcelable.Creator<EventData> CREATOR =
            new Parcelable.Creator<EventData>() {

        @Override
        public EventData createFromParcel(final Parcel source) {
            return new EventData(source);
        }

        @Override
        public EventData[] newArray(final int size) {
            return new EventData[size];
        }
    };

    /**
     * Relies on Java's left-to-right argument evaluation. The reads map to id, name, kana, begin,
     * end, latitude, longitude, genre1, genre2, place, genreId1 and genreId2, which must match
     * writeToParcel exactly. Reordering either side would silently move values between fields of
     * the same type.
     */
    private EventData(final Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(),
                in.readFloat(), in.readFloat(),
                in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
    }

    /**
     * この受け渡しに含まれる特別なオブジェクトの種類を返す
     * @return 特別なオブジェクトの種類
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 開始時刻を取得する
     * @return 開始時刻
     */
    public long getBeginTime() {
        return mBeginTime;
    }

    /**
     * 終了時刻を取得する
     * @return 終了時刻
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * ジャンルを取得する
     * @return ジャンル1
     */
    public String getGenre1() {
        return mGenre1;
    }

    /**
     * ジャンルを取得する
     * @return ジャンル2
     */
    public String getGenre2() {
        return mGenre2;
    }

    /**
     * ジャンルIDを取得する
     * @return ジャンルID1
     */
    public int getGenreId1() {
        return mGenreId1;
    }

    /**
     * ジャンルIDを取得する
     * @return ジャンルID2
     */
    public int getGenreId2() {
        return mGenreId2;
    }

    /**
     * IDを取得する
     * @return ID
     */
    public String getId() {
        return mId;
    }

    /**
     * かな読みを取得する
     * @return かな
     */
    public String getKana() {
        return mKana;
    }

    /**
     * 緯度を取得する
     * @return 緯度
     */
    public float getLatitude() {
        return mLatitude;
    }

    /**
     * 経度を取得する
     * @return 経度
     */
    public float getLongitude() {
        return mLongitude;
    }

    /**
     * 名前を取得する
     * @return 名前
     */
    public String getName() {
        return mName;
    }

    /**
     * 場所の文字列を取得する
     * @return 場所の文字列
     */
    public String getPlace() {
        return mPlace;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Layout is three strings, two longs, two floats, three strings and two ints, and the
        // Parcel constructor reads this exact sequence.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mKana);
        dest.writeLong(mBeginTime);
        dest.writeLong(mEndTime);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeString(mGenre1);
        dest.writeString(mGenre2);
        dest.writeString(mPlace);
        dest.writeInt(mGenreId1);
        dest.writeInt(mGenreId2);
    }
}
