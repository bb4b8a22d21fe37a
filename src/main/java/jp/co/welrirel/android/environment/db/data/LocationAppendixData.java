package jp.co.welrirel.android.environment.db.data;

/**
 * Locationの付加データを保持するクラス.
 */
public final class LocationAppendixData {
    /**
     * 気圧
     */
    private final float pressure;
    /**
     * タイムスタンプ
     */
    private final long timestamp;
    /**
     * location id
     */
    private final long locationId;
    /**
     * 高度
     */
    private final float altitude;
    /**
     * 垂直方向精度
     */
    private final float verticalAccuracy;

    /**
     *
     * コンストラクタ<br>
     * @param locationId location id
     * @param timestamp タイムスタンプ
     * @param altitude 高度
     * @param verticalAccuracy 垂直方向精度
     * @param pressure 気圧
     */
    public LocationAppendixData(final long locationId, final long timestamp,
                                 final float altitude, final float verticalAccuracy,
                                 final float pressure) {
        // Immutable, since the fields are final and set only here. The three float parameters in a
        // row (altitude, vertical accuracy, pressure) compile in any order, so callers must keep
        // this sequence.
        this.locationId = locationId;
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.verticalAccuracy = verticalAccuracy;
        this.pressure = pressure;
    }

    /**
     * 高度を取得.
     * @return 高度
     */
    public final float getAltitude() {
        return altitude;
    }
    /**
     * location idを取得.
     * @return location id
     */
    public final long getLocationId() {
        return locationId;
    }
    /**
     * 気圧を取得.
     * @return 気圧
     */
    public final float getPressure() {
        return pressure;
    }
    /**
     * タイムスタンプを取得.
     * @return タイムスタンプ
     */
    public final long getTimestamp() {
        return timestamp;
    }
    /**
     * 垂直方向精度を取得<br>
     * @return 垂直方向精度
     */
    public final float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
