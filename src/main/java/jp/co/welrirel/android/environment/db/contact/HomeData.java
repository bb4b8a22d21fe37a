package jp.co.welrirel.android.environment.db.contact;

/**
 *
 * ホーム情報クラス
 *
 */
public class HomeData {

    /**
     * All fields are set only in the constructor and have no setters, so an instance never changes
     * after it is built.
     */
    private long mTimestamp;
    private float mLatitude;
    private float mLongitude;
    /**
     * Stored exactly as passed; the class does not check it against Homes.TYPE_HOME, TYPE_OFFICE
     * or TYPE_SPEAKABLEPLACE.
     */
    private int mTypeid;
    private int mConfirmed;

    /**
     * コンストラクタ
     *
     * @param timestamp Timestamp
     * @param latitude Latitude
     * @param longitude Longitude
     * @param typeid Type
     * @param confirmed Confirmed
     */
    public HomeData(long timestamp, float latitude, float longitude, int typeid, int confirmed) {

        mTimestamp = timestamp;
        mLatitude = latitude;
        mLongitude = longitude;
        mTypeid = typeid;
        mConfirmed = confirmed;
    }


    /**
     * 確認値
     * @return 確認値
     */
    public int getConfirmed() {
        return mConfirmed;
    }

    /**
     * 緯度
     * @return 緯度
     */
    public float getLatitude() {
        return mLatitude;
    }

    /**
     * 経度
     * @return 経度
     */
    public float getLongitude() {
        return mLongitude;
    }

    /**
     * タイムスタンプ
     * @return タイムスタンプ
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * タイプID
     * @return タイプID
     */
    public int getTypeid() {
        return mTypeid;
    }


}
