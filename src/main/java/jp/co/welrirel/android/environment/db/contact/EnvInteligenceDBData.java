package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 環境インテリジェンスDB管理アプリが環境インテリジェンスより受け取る情報.<br>
 */
public class EnvInteligenceDBData {
    // PROVIDER名
    static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.environment";
    /**
     * 環境インテリジェンスよりHabitHistoryを受信した旨を環境インテリジェンスDB管理アプリに通知する. <br>
     */
    public static final String ACTION_UPDATE_DB = "jp.co.welrirel.android.environment.ACTION_UPDATE_DB";

    // 曜日（1:日曜～7:土曜、8:毎日）
    public static final int SUNDAY = 1;
    /**
     * Day codes 1 for Sunday through 7 for Saturday match java.util.Calendar day-of-week values,
     * so a Calendar.DAY_OF_WEEK result compares directly; EVERYDAY is 8, outside that range, and
     * stands for every day.
     */
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;
    public static final int EVERYDAY = 8;

    /**
     * Column names used across the habit tables.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DAYTIME = "DAYTIME";
    public static final String COLUMN_DAYTYPE = "DAYTYPE";
    public static final String COLUMN_HOLIDAY = "HOLIDAY";
    public static final String COLUMN_SUMPOINT = "SUMPOINT";
    public static final String COLUMN_LAST_UPDATE = "LAST_UPDATE_DATE";
    public static final String COLUMN_VIEW_COUNT = "VIEW_COUNT";
    public static final String COLUMN_CLOCKTYPEID = "CLOCKTYPEID";
    public static final String COLUMN_HABITHISTORYID = "HABITHISTRYID";

    public static final String COLUMN_HABITTYPEID = "HABITTYPEID";

    public static final String COLUMN_POINT = "POINT";
    public static final String COLUMN_SCENARIO_NO = "SCENARIO_NO";
    public static final String COLUMN_DAYCOUNT = "DAYCOUNT";
    /**
     * Has the same value "_id" as COLUMN_ID, so both name the row id column of their table.
     */
    public static final String COLUMN_HABITSUMMARYID = "_id";

    // TABLE名
    public static final String TABLE_DAYHABIT = "DayHabit";
    /**
     * Table names are mixed-case, while the URI paths in the nested classes are lowercase, so a
     * URI path is not the table name as written.
     */
    public static final String TABLE_HABITHISTORY = "HabitHistory";
    public static final String TABLE_HABITSUMMARY = "HabitSummary";

    public static final String TABLE_CLOCKTYPE = "ClockType";
    public static final String TABLE_HABITTYPE = "HabitType";
    public static final String TABLE_HOLIDAYFROMUSER = "HolidayFromUser";
    public static final String TABLE_HABITFROMUSER = "HabitFromUser";

    public static final String TABLE_SCENARIOHISTORY = "ScenarioHistory";

    // 最大渡す数
    public static final int MAX_HABITHISTORY_ROWDATA = 90;

    // CLOCK TYPE ID
    public static final int WAKEUP_TYPE_ALARM = 1;
    /**
     * Clock type ids 1 to 8: 1 to 3 are wake-up triggers, 4 is leaving and 5 arriving home by
     * location, 6 to 8 are sleep triggers.
     */
    public static final int WAKEUP_TYPE_UNPLUG = 2;
    public static final int WAKEUP_TYPE_GRIP = 3;
    public static final int LEAVE_TYPE_LOCATION = 4;
    public static final int HOME_TYPE_LOCATION = 5;
    public static final int SLEEP_TYPE_PUTDOWN = 6;
    public static final int SLEEP_TYPE_PLUG = 7;
    public static final int SLEEP_TYPE_UNPLUG = 8;

    // ハビット種別（-1:なし）
    public static final int HABIT_TYPE_NONE = -1;
    /**
     * Habit type codes; HABIT_TYPE_NONE is -1 and means no habit.
     */
    public static final int HABIT_TYPE_WAKEUP = 1;
    public static final int HABIT_TYPE_GOOUT_HOME = 2;
    public static final int HABIT_TYPE_GOBACK_HOME = 3;
    public static final int HABIT_TYPE_SLEEP = 4;

    public static final int HABIT_TYPE_CAMERA = 5;
    public static final int HABIT_TYPE_ARRIVE_OFFICE = 6;

    /**
     * Values here do not follow declaration order: charge start is 11 and end 13, connection 12
     * and disconnection 14, so code must compare against the constants and not assume a start code
     * plus one gives its end.
     */
    public static final int HABIT_TYPE_STOP_ALARMCLOCK = 8;
    public static final int HABIT_TYPE_EMOPA_ON = 9;
    public static final int HABIT_TYPE_EMOPA_OFF = 10;
    public static final int HABIT_TYPE_CHARGE_START = 11;
    public static final int HABIT_TYPE_CHARGE_END = 13;
    public static final int HABIT_TYPE_ROBOQUL_CONNECTED = 12;
    public static final int HABIT_TYPE_ROBOQUL_DISCONNECTED = 14;

    /**
     * Face detection codes 15 to 20 mark what started detection; 21 and 22 mark its result.
     */
    public static final int HABIT_TYPE_FACE_DETECT_START_SCREEN_ON = 15;
    public static final int HABIT_TYPE_FACE_DETECT_START_CALL_TRIGGER = 16;
    public static final int HABIT_TYPE_FACE_DETECT_START_ALARM_TRIGGER = 17;
    public static final int HABIT_TYPE_FACE_DETECT_START_EMOPA_SPEAK = 18;
    public static final int HABIT_TYPE_FACE_DETECT_START_EMOPA_MEMO = 19;
    public static final int HABIT_TYPE_FACE_DETECT_START_OTHER = 20;
    public static final int HABIT_TYPE_FACE_DETECT_SUCCESS = 21;
    public static final int HABIT_TYPE_FACE_DETECT_FAIL = 22;

    /**
     * ホリデーテーブル.<br>
     */
    public static final class HolidayFromUser {
        /**
         * Each nested holder exposes one URI, here the authority followed by /holidayfromuser.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/holidayfromuser");
    }

    /**
     * ユーザ指定ハビットテーブル.<br>
     */
    public static final class HabitFromUser {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/habitfromuser");
    }

    /**
     * 日ごとのハビットテーブル.<br>
     */
    public static final class DayHabit {
        /**
         * Path dayhabit, the lowercase form of TABLE_DAYHABIT.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/dayhabit");
    }

    /**
     * ハビット履歴テーブル.<br>
     */
    public static final class HabitHistory {
        /**
         * Path habithistory, the lowercase form of TABLE_HABITHISTORY.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/habithistory");
    }

    /**
     * ハビットサマリテーブル.<br>
     */
    public static final class HabitSummary {
        /**
         * Path habitsummary, the lowercase form of TABLE_HABITSUMMARY.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/habitsummary");
    }

}
