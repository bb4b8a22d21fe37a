package jp.co.welrirel.android.environment.db.data;

/**
 * An immutable pair of timestamp and distance. Both fields are final and set only in the
 * constructor, which takes the timestamp first.
 */
public final class MoveDistanceHistoryData {

    private final double distance;
    private final long timestamp;

    /**
     * コンストラクタ<br>
     * @param timestamp タイムスタンプ
     * @param distance 距離
     */
    public MoveDistanceHistoryData(final long timestamp, final double distance) {
        this.timestamp = timestamp;
        this.distance = distance;
    }

    /**
     * 距離を取得.
     * @return 距離
     */
    public final double getDistance() {
        return distance;
    }

    /**
     * タイムスタンプを取得.
     * @return タイムスタンプ
     */
    public final long getTimestamp() {
        return timestamp;
    }
}
