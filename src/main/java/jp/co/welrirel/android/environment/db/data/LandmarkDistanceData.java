/*
 * Pairs a landmark with a distance, a direction and the base location they were measured from. The
 * constructor copies every base field of the given landmark through the builder, sets the data
 * type to DISTANCE, and keeps the original object for getLandmarkData.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

public class LandmarkDistanceData extends LandmarkData {

    private final float mDirection;
    private final float mDistance;
    private final Location mBaseLocation;
    private final LandmarkData mLandmark;

    /**
     * コンストラクタ<br>
     * <br>
     * @param data ランドマーク
     * @param distance 距離
     * @param direction 方向
     * @param baseLocation 基準点
     */
    public LandmarkDistanceData(
            LandmarkData data,
            float distance,
            float direction,
            Location baseLocation) {
        // Because equals compares id and type, this copy never equals its source unless the source
        // already has type DISTANCE. Its hashCode is the same as the source's.
        super(LandmarkData.builder()
                .putName(data.getName())
                .putReadName(data.getReadName())
                .putLocation(data.getLocation())
                .putArea(data.getArea())
                .putGenreId(data.getGenreId())
                .putSubGenreId(data.getSubGenreId())
                .putLandmarkId(data.getLandmarkId())
                .putLandmarkDataType(LandmakDataType.DISTANCE)
                .putProvider(data.getProvider()));
        // The inherited writeToParcel writes only the base fields, so distance, direction, base
        // location and this reference are not parceled.
        mLandmark = data;
        mDistance = distance;
        mDirection = direction;
        mBaseLocation = baseLocation;
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }

    /**
     * ロケーションを取得<br>
     *
     * @return mBaseLocation
     */
    public Location getBaseLocation() {
        return mBaseLocation;
    }

    /**
     * 方向を取得<br>
     *
     * @return mDirection
     */
    public float getDirection() {
        return mDirection;
    }

    /**
     * 距離を取得<br>
     *
     * @return mDistance
     */
    public float getDistance() {
        return mDistance;
    }

    /**
     * ランドマークデータを取得<br>
     *
     * @return mLandmark
     */
    public LandmarkData getLandmarkData() {
        return mLandmark;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
