/*
 * Holds the listener type and two Bundle key names used to pass the estimated last station: its
 * station id and the estimated time.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 * 最終駅推定用情報.<br>
 */
public final class GetoffStation {

    /**
     * 最終駅情報連携用のListener種別.
     */
    public static final String LISTENER_TYPE = "GetOffStation";

    /**
     * 最終駅情報連携用のBundleキー.
     */
    public static final String BUNDLE_KEY_ESTIMATED_STAION_ID = "estimatedStationID";

    /**
     * 最終駅情報連携用のBundleキー.
     */
    public static final String BUNDLE_KEY_ESTIMATED_TIME = "estimatedTime";

    /**
     * Private constructor keeps the class a constant holder.
     */
    private GetoffStation() {

    }
}
