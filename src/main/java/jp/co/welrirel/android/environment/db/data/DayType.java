package jp.co.welrirel.android.environment.db.data;

/**
 * 曜日の種類を表す。 {@link #WEEKDAY}, {@link #HOLIDAY}, {@link #UNKNOWN} の３種類がある。
 */
public enum DayType {
    /** 平日 */
    WEEKDAY,
    /** 休日 */
    HOLIDAY,
    /** 不明 */
    UNKNOWN
}
