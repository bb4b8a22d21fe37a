/*
 * Immutable aggregate row holding a habit type, clock type, day type and summed points.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * 集計された行動パターンの１データを保持するクラス<br>
 * 指定した行動タイプの時間帯・曜日ごとの合計点数を保持する<br>
 */
public class HabitSummaryData {
    private final int mHabitTypeId;
    private final int mClockTypeId;
    private final int mDayType;
    private final int mSumPoint;

    /**
     * Arguments are habit type, clock type, sum point, then day type, unlike the field declaration
     * order. All four are int, so a swap compiles silently.
     */
    public HabitSummaryData(final int habittypeid, final int clocktypeid, final int sumpoint, final int daytype) {
        mHabitTypeId = habittypeid;
        mClockTypeId = clocktypeid;
        mDayType = daytype;
        mSumPoint = sumpoint;
    }

    /**
     * 行動タイプの集計の時間帯を取得する
     * @return 行動タイプの集計の時間帯
     */
    public int getClockTypeId() {
        return mClockTypeId;
    }

    /**
     * Returns the day type, which was passed as the last constructor argument.
     */
    public int getDayType() {
        return mDayType;
    }

    /**
     * 集計の行動タイプを取得する
     * @return 集計の行動タイプ
     */
    public int getHabitTypeId() {
        return mHabitTypeId;
    }

    /**
     * 集計の点数を取得する
     * @return 集計の点数
     */
    public int getSumPoint() {
        return mSumPoint;
    }
}
