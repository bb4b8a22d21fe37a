/*
 * Read-only holder for one row of day-level habit statistics: a day time, habit type id, day count
 * and day type, set once in the constructor and exposed through getters.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * Dayタイプ毎の時間当たりの活動傾向のデータを保持するクラス<br>
 * タイプID毎に特定の時間のときに活動したDayの曜日とDayの数を保持する<br>
 * クラスは１Day毎に、時間と行動タイプIDと曜日と１Dayの数を保持する<br>
 */
public class DayHabitData {
    private long mDaytime;
    private int mHabitTypeId;
    private int mDaycount;
    private int mDayType;

    /**
     * Arguments are daytime, habit type, day count, then day type. The last three are all int, so
     * a call that swaps them still compiles.
     */
    public DayHabitData(final long daytime, final int habittypeid, final int daycount, final int dayType) {
        mDaytime = daytime;
        mHabitTypeId = habittypeid;
        mDaycount = daycount;
        mDayType = dayType;
    }

    /**
     * 指定した行動タイプが取られた日の曜日を取得する
     * @return 指定した行動タイプが取られた日の曜日
     */
    public int getDayType() {
        return mDayType;
    }

    /**
     * 同じ行動タイプが同じ時間に行われたDayの数を取得する
     * @return 指定した時間に行った日にちの数
     */
    public int getDaycount() {
        return mDaycount;
    }

    /**
     * １Dayの時間を取得する
     * @return １Dayの時間
     */
    public long getDaytime() {
        return mDaytime;
    }

    /**
     * 行動タイプを取得する
     * @return 行動タイプ
     */
    public int getHabitTypeId() {
        return mHabitTypeId;
    }
}
