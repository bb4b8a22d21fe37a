package jp.co.welrirel.android.environment.db.data;

/**
 * 状態を表す列挙型
 * <div lang="ja">
 * 状態を表す列挙型定義します
 * </div>
 * <div lang="en">
 * Enumeration type that represents the state of the move
 * </div>
 */
public enum VehicleAction {

    /**
     * 電車に乗車する。
     * <div lang="ja">
     * 電車乗車状態を表します。
     * </div>
     * <div lang="en">
     * This state stands for the transition from walking to a train.
     * </div>
     */
    RIDE_TRAIN,
    /**
     * 車に乗車する。
     * <div lang="ja">
     * 車乗車状態を表します。
     * </div>
     * <div lang="en">
     * This state stands for the transition from walking to a car.
     * </div>
     */
    RIDE_CAR,

    /**
     * 電車から降車する。
     * <div lang="ja">
     * 電車から降車する状態を表します。
     * </div>
     * <div lang="en">
     * This state stands for the transition from a train to walking.
     * </div>
     */
    GETOFF_TRAIN,

    /**
     * 車から降車する。
     * <div lang="ja">
     * 車から降車する状態を表します。
     * </div>
     * <div lang="en">
     * This state stands for the transition from a car to walking.
     * </div>
     */
    GETOFF_CAR,

    /**
     * エラー状態。
     * <div lang="ja">
     * エラー状態を表します。
     * </div>
     * <div lang="en">
     * This state means that any error occurred.
     * </div>
     */
    ERROR,
    
    /**
     * 乗車状態。
     * <div lang="ja">
     * 乗車状態を表します。
     * </div>
     * <div lang="en">
     * This state means that it is moving.
     * </div>
     */
    RIDE,
}
