package jp.co.welrirel.android.environment.db.contact;

/**
 *
 * 滞在情報クラス (one row of RenriNo's stay table)
 *
 */
public class RenriNoData {

    private double mLatitude;
    private double mLongitude;
    private long mStartTime;
    private long mEndTime;

    /**
     * コンストラクタ
     *
     * @param latitude Latitude
     * @param longitude Longitude
     * @param startTime Start time
     * @param endTime End time
     */
    public RenriNoData(double latitude, double longitude, long startTime, long endTime) {
        mLatitude = latitude;
        mLongitude = longitude;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }
}
