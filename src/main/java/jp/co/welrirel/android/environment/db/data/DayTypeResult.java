/*
 * Plain record of one day-type estimate with public mutable fields. The day type and result are
 * held as strings, not as the DayType enum.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * DayTypeの推定結果
 */
public class DayTypeResult {
    /** 予測日 */
    public long mPredictDay;
    /** 対象日 */
    public long mTargetDay;
    /** WEEKDAY, HOLIDAY, UNKNOWN のいずれか */
    public String mDayType;
    /** 推定結果 */
    public String mResult;
    /** ラベルを推定した時刻 */
    public long mTimestamp;

    /**
     * The target day comes before the predict day in the arguments, the reverse of the field
     * declaration order.
     */
    public DayTypeResult(final long targetDay, final long predictDay, final String dayType,
            final String result, final long timestamp) {
        mTargetDay = targetDay;
        mPredictDay = predictDay;
        mDayType = dayType;
        mResult = result;
        mTimestamp = timestamp;
    }
}
