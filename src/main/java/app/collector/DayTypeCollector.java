/*
 * Derives day-type variables from DayTypeExplorer's classification of today and tomorrow. Every
 * call to loadVariable ignores the requested key and options and rewrites all four variables from
 * two fresh lookups.
 */
package app.collector;

import android.content.Context;

import app.citycode.DayTypeExplorer;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.DayType;

public class DayTypeCollector extends AbstractDataCollector {

    private Context context;

    private static final String KEY_DAY_TYPE = "DayType";
    private static final String KEY_WEEKEND = "Weekend";
    private static final String KEY_WEEKEND_TWO_INFO = "IsWeekend";
    private static final String KEY_HOLIDAY_BEFORE_WEEKDAY = "WeekdayBeforeHoliday";

    public DayTypeCollector(Context context) {
        this.context = context;

        addVariable(ValueType.Number, KEY_DAY_TYPE);
        addVariable(ValueType.String, KEY_WEEKEND);
        addVariable(ValueType.Boolean, KEY_WEEKEND_TWO_INFO);
        addVariable(ValueType.Boolean, KEY_HOLIDAY_BEFORE_WEEKDAY);
    }

    @Override
    void loadVariable(String key, String... options) {
        // Today's type sets DayType and IsWeekend: HOLIDAY gives 2 and true, WEEKDAY gives 1 and
        // false, and any other value gives 0 and null.
        DayType today = DayTypeExplorer.getInstance().getTodayDayType(context);

        switch (today) {

            case HOLIDAY:
                putNumber(KEY_DAY_TYPE, 2.0F);
                putBoolean(KEY_WEEKEND_TWO_INFO, true);
                break;
            case WEEKDAY:
                putNumber(KEY_DAY_TYPE, 1.0F);
                putBoolean(KEY_WEEKEND_TWO_INFO, false);
                break;
            default:
                putNumber(KEY_DAY_TYPE, 0.0F);
                putBoolean(KEY_WEEKEND_TWO_INFO, null);
                break;
        }

        DayType nextDay = DayTypeExplorer.getInstance().getTomorrowDayType(context);

        // Weekend is "週末" only when tomorrow is HOLIDAY; any other type gives "不明".
        switch (nextDay) {
            case HOLIDAY:
                putString(KEY_WEEKEND, "週末");
                break;

            default:
                putString(KEY_WEEKEND, "不明");
                break;
        }

        // WeekdayBeforeHoliday is true only for a WEEKDAY followed by a HOLIDAY. Every other pair,
        // including a holiday followed by a holiday, writes false.
        if (today == DayType.WEEKDAY && nextDay == DayType.HOLIDAY) {
            DebugLog.debugLog("DayTypeCollector", "set WeekdayBeforeHoliday true");
            putBoolean(KEY_HOLIDAY_BEFORE_WEEKDAY, Boolean.TRUE);
        } else {
            DebugLog.debugLog("DayTypeCollector", "set WeekdayBeforeHoliday false");
            putBoolean(KEY_HOLIDAY_BEFORE_WEEKDAY, Boolean.FALSE);
        }

    }

}
