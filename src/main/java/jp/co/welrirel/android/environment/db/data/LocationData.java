package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * 位置情報データ
 */
public class LocationData {

    private Location mLocation;
    private long mTimestamp;

    /**
     * コンストラクタ<br>
     *
     * @param location
     *            ロケーション
     * @param timestamp
     *            タイムスタンプ
     */
    public LocationData(Location location, long timestamp) {
        // The Location is held by reference without a copy, so later changes by the caller show
        // through getLocation.
        mLocation = location;
        mTimestamp = timestamp;
    }

    /**
     * ロケーションを取得<br>
     *
     * @return mLocation
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * 時間を取得<br>
     *
     * @return mTimestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
