/*
 * Holds one weight reading with its time, the user's target weight and target direction. All
 * fields are set only in the constructor and read through getters, so an instance does not change
 * after it is built.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 * 体重データ.
 */
public class WeightData {
    /** 目標方向. (目標より軽い時.) */
    public static final int DIRECTION_UNDER = 0;
    /** 目標方向. (目標より重い時.) */
    public static final int DIRECTION_OVER = 1;

    private int mWeight;
    private long mTimestamp;
    private int mTargetWeight;
    private int mTargetDirection;

    /**
     * No check is made that targetDirection is DIRECTION_UNDER or DIRECTION_OVER, so any int
     * passes through unchanged.
     */
    public WeightData(int weight, long timestamp, int targetWeight, int targetDirection) {
        mWeight = weight;
        mTimestamp = timestamp;
        mTargetWeight = targetWeight;
        mTargetDirection = targetDirection;
    }

    /**
     * 体重.
     * @return 体重
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * UNIXTIME (ミリ秒)
     * @return ミリ秒単位のUNIXTIME
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * ユーザーが設定している目標体重
     * @return 目標体重
     */
    public int getTargetWeight() {
        return mTargetWeight;
    }

    /**
     * 目標方向 {DIRECTION_UNDER, DIRECTION_OVER}
     * @return 目標の向き
     */
    public int getTargetDirection() {
        return mTargetDirection;
    }

}
