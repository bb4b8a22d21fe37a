/*
 * Computes date and time variables from the device clock on demand. The constructor registers each
 * variable name with its value type. loadVariable then dispatches a requested key to an update
 * method, which reads a fresh Calendar or System.currentTimeMillis and writes the result through
 * putBoolean, putNumber or putString. InTargetPeriod, InTimeRange, InYearRange and InDateRange
 * parse their string options on every call and write null when too few options are given or one is
 * null. The class itself keeps no computed state: only the static day-name table and the Context
 * persist.
 */
package app.collector;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;

import app.citycode.HabitExplorer;
import app.config.HolidayCalendar;
import app.util.DebugLog;
import app.util.JapaneseText;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付、時刻に関するデータ収集クラスです。
 */
class DateTimeCollector extends AbstractDataCollector {
    private static final String LOG_TAG = "DateTimeCollector";

    /**
     * Maps the Calendar.DAY_OF_WEEK constants SUNDAY through SATURDAY to full Japanese day names
     * ending in 日. It is filled once in the static block and afterwards only read, by
     * updateDayOfWeek and updateDayOfWeekJpOf.
     */
    private static final SparseArray dayNames = new SparseArray();

    private static final String VariableMonth = "Month";
    private static final String VariableLastMonth = "LastMonth";
    private static final String VariableDate = "Date";
    private static final String VariableHour = "Hour";
    private static final String VariableMinute = "Minute";
    private static final String VariableCurrentTime = "CurrentTime";
    private static final String VariableDayOfWeek = "DayOfWeek";
    private static final String VariableTimePeriod = "TimePeriod";
    private static final String VariableHour12Clock = "Hour12Clock";
    private static final String VariableIsHoliDay = "IsHoliDay";
    private static final String VariableInTargetPeriod = "InTargetPeriod";
    private static final String VariableInDateRange = "InDateRange";
    private static final String VariableInDayOfWeek = "InDayOfWeek";
    private static final String VariableInDayOfWeekBeforeSleep = "InDayOfWeekBeforeSleep";
    private static final String VariableInTimeRange = "InTimeRange";
    private static final String VariableInYearRange = "InYearRange";
    private static final String VariableIsFirsyDayOfMonth = "IsFirstDayOfMonth";
    private static final String VariableIsLastDayOfMonth = "IsLastDayOfMonth";
    private static final String VariableDayOfWeekJpOf = "DayOfWeekJpOf";
    private static final String VariableTimeString = "TimeString";

    static {
        dayNames.put(Calendar.SUNDAY, "日曜日");
        dayNames.put(Calendar.MONDAY, "月曜日");
        dayNames.put(Calendar.TUESDAY, "火曜日");
        dayNames.put(Calendar.WEDNESDAY, "水曜日");
        dayNames.put(Calendar.THURSDAY, "木曜日");
        dayNames.put(Calendar.FRIDAY, "金曜日");
        dayNames.put(Calendar.SATURDAY, "土曜日");
    }

    /**
     * Used only when formatting the TimeString variable through JapaneseText.formatTime.
     */
    private Context context;

    /**
     * No value is computed here. Each registered variable is produced only when loadVariable is
     * later called with its key.
     */
    DateTimeCollector(Context context) {
        this.context = context;

        addVariable(ValueType.Boolean, VariableInTargetPeriod);
        addVariable(ValueType.Boolean, VariableInDateRange);
        
        addVariable(ValueType.Boolean, VariableIsHoliDay);

        addVariable(ValueType.Number, VariableMonth);
        addVariable(ValueType.Number, VariableLastMonth);
        addVariable(ValueType.Number, VariableDate);

        addVariable(ValueType.Number, VariableHour);
        addVariable(ValueType.Number, VariableMinute);
        addVariable(ValueType.Number, VariableCurrentTime);

        addVariable(ValueType.String, VariableDayOfWeek);

        addVariable(ValueType.String, VariableTimePeriod);
        addVariable(ValueType.Number, VariableHour12Clock);

        addVariable(ValueType.Boolean, VariableInDayOfWeek);
        addVariable(ValueType.Boolean, VariableInTimeRange);
        addVariable(ValueType.Boolean, VariableInYearRange);

        addVariable(ValueType.String, VariableTimeString);
        addVariable(ValueType.Boolean, VariableIsFirsyDayOfMonth);
        addVariable(ValueType.Boolean, VariableIsLastDayOfMonth);

        addVariable(ValueType.Boolean, VariableInDayOfWeekBeforeSleep);

        addVariable(ValueType.String, VariableDayOfWeekJpOf);
    }

    /**
     * 指定された曜日に今日は該当しているかどうかを調べます。
     */
    private void updateInDayOfWeek(String[] days) {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        boolean isInDayOfWeek = isInDayOfWeek(dayOfWeek, days);
        putBoolean(VariableInDayOfWeek, isInDayOfWeek, days);
    }

    /**
     * 指定された曜日に先日の睡眠時点においての該当を確認する
     */
    private void updateInDayOfWeekBeforeSleep(String[] days) {
        Calendar calendar = Calendar.getInstance();
        // If the current hour of day is at or before the value at index 2 of
        // HabitExplorer.getTimeSlot(4), the check uses yesterday's day of week. For example, with
        // that value 4 and the time 02:00 on a Tuesday, the date moves back one day, so "月曜" must
        // appear in days.
        if (calendar.get(Calendar.HOUR_OF_DAY) <= HabitExplorer.getTimeSlot(4)[2]) {
            // add(Calendar.DATE, -1) rolls across month and year boundaries, so 00:30 on the 1st
            // of a month is checked as the last day of the previous month.
            calendar.add(Calendar.DATE, -1);
        }
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        boolean isInDayOfWeek = isInDayOfWeek(dayOfWeek, days);
        putBoolean(VariableInDayOfWeekBeforeSleep, isInDayOfWeek, days);
    }

    /**
     * 設定された時間（Unix time, seconds）が現在時刻を含むかどうかを調べます。
     */
    private void updateInTargetPeriod(String... options) {
        // Both options are required and must be non-null. Otherwise the variable is written as
        // null, without passing the options along.
        if (options.length < 2
                || options[0] == null || options[1] == null) {
            DebugLog.logError(LOG_TAG, "Unexpected options count of InTargetPeriod");
            putBoolean(VariableInTargetPeriod, null);
            return;
        }

        // The options are Unix times in seconds and are converted to milliseconds to compare with
        // System.currentTimeMillis. Long.parseLong throws NumberFormatException for non-numeric
        // text, and it is not caught here.
        long start = Long.parseLong(options[0]) * DateUtils.SECOND_IN_MILLIS;
        long end = Long.parseLong(options[1]) * DateUtils.SECOND_IN_MILLIS;
        // A negative end means there is no upper bound. For example, "-1" becomes -1000 ms here
        // and is replaced by Long.MAX_VALUE, so only the start is checked.
        if (end < 0) {
            end = Long.MAX_VALUE;
        }

        long current = System.currentTimeMillis();
        // Both bounds are inclusive. For example, options "100" and "200" accept every current
        // time from 100000 through 200000 ms.
        boolean ret = (start <= current && current <= end);
        DebugLog.debugLog(LOG_TAG, "updateInTargetPeriod ret:" + ret + " start:" + start + " current:" + current + " end:" + end);
        putBoolean(VariableInTargetPeriod, ret , options);
    }
    
    /**
     * 設定された時刻が現在時刻を含むかどうかを調べます。
     */
    private void updateInTimeRange(String... options) {
        if (options.length < 2
                || options[0] == null || options[1] == null) {
            DebugLog.logError(LOG_TAG, "Unexpected options count of InDateRange");
            putBoolean(VariableInTimeRange, null);
            return;
        }

        // Both values are seconds since local midnight, the same scale isInTimeRange uses for the
        // current time. For example, 9:30 is "34200".
        int start = Integer.parseInt(options[0]);
        int end = Integer.parseInt(options[1]);

        Calendar calendar = Calendar.getInstance();

        boolean isInTimeRange = isInTimeRange(calendar, start, end);
        putBoolean(VariableInTimeRange, isInTimeRange, options);
    }

    /**
     * 設定された年の範囲に現在の年が含まれるかどうかを調べます。
     */
    private void updateInYearRange(String... options) {
        if (options.length < 2
                || options[0] == null || options[1] == null) {
            DebugLog.logError(LOG_TAG, "Unexpected options count of InYearRange");
            putBoolean(VariableInYearRange, null);
            return;
        }

        // The bounds are calendar years. Their order does not matter, because isInYearRange also
        // accepts a reversed pair.
        int start = Integer.parseInt(options[0]);
        int end = Integer.parseInt(options[1]);

        Calendar calendar = Calendar.getInstance();

        boolean isInYearRange = isInYearRange(calendar, start, end);
        putBoolean(VariableInYearRange, isInYearRange, options);
    }

    /**
     * Write the variable value: {@link #VariableIsHoliDay}
     * 
     */
    private void updateIsHoliDay() {
        // The result comes from HolidayCalendar.isHoliday; this variable takes no options.
        putBoolean(VariableIsHoliDay, HolidayCalendar.isHoliday());
    }

    /**
     * 時間変数の値が指定された条件に該当するかどうかを返します。
     * 
     * start == end の場合、24時間を意味します。
     * 
     * @return start <= 現在時刻 <= end の場合、true
     */
    private boolean isInTimeRange(Calendar calendar, long start, long end) {
        // Converts the local time to seconds since midnight, from 0 through 86399. For example,
        // 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
        long now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

        boolean ret = false;
        // When start is below end, the range lies within one day and both ends are inclusive.
        if (start < end) {
            if (start <= now && now <= end) {
                ret = true;
            }
        } else {
            // 24時間含む処理
            if (now <= end || start <= now) {
                // Reaching this branch with start above end means the range wraps past midnight.
                // For 79200 (22:00) to 21600 (06:00), 82800 matches through start <= now and 3600
                // through now <= end, while 43200 matches neither. When start equals end, one of
                // the two tests always holds, which gives the 24-hour case.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 年変数の値が指定された条件に該当するかどうかを返します。
     * 
     * @return start <= 現在年 <= end の場合、true
     */
    private boolean isInYearRange(Calendar calendar, long start, long end) {
        boolean ret = false;

        // Compared against the current calendar year.
        long now = calendar.get(Calendar.YEAR);

        if (start < end) {
            if ((start <= now) && (now <= end)) {
                ret = true;
            }
        } else {

            // A pair whose start is not below its end is read as reversed. For example, start 30
            // and end 20 accept 20 through 30 inclusive, and equal bounds accept only that single
            // year.
            if ((end <= now) && (now <= start)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Converts the day-of-week constant to the short form without 日, such as "月曜", which differs
     * from the names in dayNames. Returns true only if some entry of expectDayOfWeek equals that
     * form exactly, so "月曜" matches Monday but "月曜日" does not. An empty array gives false.
     */
    private boolean isInDayOfWeek(int dayOfWeek, String[] expectDayOfWeek) {
        String currentDayOfWeek = null;
        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            currentDayOfWeek = "日曜";
            break;

        case Calendar.MONDAY:
            currentDayOfWeek = "月曜";
            break;

        case Calendar.TUESDAY:
            currentDayOfWeek = "火曜";
            break;

        case Calendar.WEDNESDAY:
            currentDayOfWeek = "水曜";
            break;

        case Calendar.THURSDAY:
            currentDayOfWeek = "木曜";
            break;

        case Calendar.FRIDAY:
            currentDayOfWeek = "金曜";
            break;

        case Calendar.SATURDAY:
            currentDayOfWeek = "土曜";
            break;

        // An out-of-range value leaves currentDayOfWeek null. Since a String never equals null,
        // the result is then false.
        default:
            DebugLog.logError(LOG_TAG, "Unknown DayOfWeek");
            break;
        }

        boolean ret = false;

        // Each entry is dereferenced, so the array must not contain null.
        for (String expect : expectDayOfWeek) {
            if (expect.equals(currentDayOfWeek)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 日付変数の値が指定された条件に該当するかどうかを返します。
     * 
     * @param startMonth
     *            -1 の場合は下限なし。
     * @param startDay
     *            -1 の場合は下限なし。
     * @param endMonth
     *            -1 の場合は上限なし。
     * @param endDay
     *            -1 の場合は上限なし。
     * @return true の場合、指定された期間に今日が含まれる。
     */
    private boolean isInDateRange(Calendar calendar,
            int startMonth, int startDay, int endMonth, int endDay) {

        // All four -1 would leave no range at all, so it is rejected. updateInDateRange turns the
        // IllegalArgumentException into a null value.
        if ((startMonth == -1 && startDay == -1
                && endMonth == -1 && endDay == -1)) {
            throw new IllegalArgumentException("InDateRange argument error!");
        }
        // A month and a day only make sense together: for the start, and likewise for the end,
        // either both are -1 or both are set.
        if (((startMonth != -1 && startDay == -1) || (startMonth == -1 && startDay != -1))) {
            throw new IllegalArgumentException("InDateRange argument error!");
        }
        if (((endMonth != -1 && endDay == -1) || (endMonth == -1 && endDay != -1))) {
            throw new IllegalArgumentException("InDateRange argument error!");
        }

        // The clone keeps the current year and time of day; only its month and day are changed.
        // Every bound therefore lies in the current year at the same clock time as now, so on a
        // bound day time equals the bound exactly and that day counts as inside. Months arrive
        // 1-based and are converted to Calendar's 0-based MONTH.
        Calendar to = (Calendar) calendar.clone();
        long time = calendar.getTimeInMillis();

        // With no start, the result is true for any day of this year up to and including the end
        // day. For example, end 3,31 gives true through March 31 and false from April 1.
        if (startMonth == -1 && startDay == -1) {
            // YYYY-01-01 から YYYY-endMonth-endDay までの判断
            to.set(Calendar.MONTH, endMonth - 1);
            to.set(Calendar.DAY_OF_MONTH, endDay);

            if (time > to.getTimeInMillis()) {
                return false;
            } else {
                return true;
            }
        }

        // With no end, the result is true from the start day to the end of this year. For example,
        // start 10,1 gives false through September 30 and true from October 1.
        if (endMonth == -1 && endDay == -1) {
            // YYYY-startMonth-startDay から YYYY-12-31 までの判断
            to.set(Calendar.MONTH, startMonth - 1);
            to.set(Calendar.DAY_OF_MONTH, startDay);

            if (time < to.getTimeInMillis()) {
                return false;
            } else {
                return true;
            }
        }

        // YYYY-MM-DD から YYYY-MM-DD で指定された場合

        to.set(Calendar.MONTH, startMonth - 1);
        to.set(Calendar.DAY_OF_MONTH, startDay);
        // The start is captured before `to` is reused for the end.
        long start = to.getTimeInMillis();

        to.set(Calendar.MONTH, endMonth - 1);
        to.set(Calendar.DAY_OF_MONTH, endDay);
        long end = to.getTimeInMillis();

        // YYYY-12-XX から YYYY-01-XX までの判断
        if (start > end) {
            // A start later than the end means the range crosses the new year. Take 12/20 to 1/10.
            // On January 5 the time is before this year's January 10, so the result is true. On
            // December 25 the end moves to January 10 of next year and the check below passes. On
            // June 1 the moved end still leaves the time before December 20, so the result is
            // false.
            if (time <= end) {
                return true;
            }
            // Moving the end into next year makes the span contiguous, so the single check below
            // also covers the December part.
            to.add(Calendar.YEAR, +1);
            end = to.getTimeInMillis();
        }

        if (time < start || time > end) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Write the variable value: {@link #VariableCurrentTime}
     * 
     */
    private void updateCurrentTime() {
        // Stores epoch milliseconds converted to float.
        putNumber(VariableCurrentTime, (float) System.currentTimeMillis());
    }

    /**
     * Write the following variable values:
     * 
     * <ul>
     * <li>{@link #VariableMonth}</li>
     * <li>{@link #VariableLastMonth}</li>
     * <li>{@link #VariableDate}</li>
     * <li>{@link #VariableHour}</li>
     * <li>{@link #VariableMinute}</li>
     * <li>{@link #VariableTimePeriod}</li>
     * <li>{@link #VariableHour12Clock}</li>
     * </ul>
     * 
     */
    private void updateDateTimeFields() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Calendar.MONTH is 0-based, so 1 is added: January is stored as 1 and December as 12.
        putNumber(VariableMonth, (float) (calendar.get(Calendar.MONTH) + 1));
        int cal = calendar.get(Calendar.MONTH);
        // The 0-based current month already equals the 1-based number of the previous month, and
        // January (0) wraps to 12. For example, in March MONTH is 2, so Month is 3 and LastMonth
        // is 2.
        putNumber(VariableLastMonth, (float) (cal == 0 ? 12 : cal));
        putNumber(VariableDate, (float) calendar.get(Calendar.DAY_OF_MONTH));
        putNumber(VariableHour, (float) hour);
        putNumber(VariableMinute, (float) calendar.get(Calendar.MINUTE));

        String timePeriod;
        // Periods by hour: 6 through 10 is 朝, 11 through 15 is 昼, and 16 through 18 is 夕方. Every
        // other hour, from 19 through 5 including midnight, is 夜.
        if ((6 <= hour && hour < 11))
            timePeriod = "朝";
        else if ((11 <= hour && hour < 16))
            timePeriod = "昼";
        else if ((16 <= hour && hour < 19))
            timePeriod = "夕方";
        else
            timePeriod = "夜";
        putString(VariableTimePeriod, timePeriod);

        // Midnight (0) and noon (12 % 12 = 0) both become 12, and 13 becomes 1.
        hour %= 12;
        if (hour == 0) {
            hour = 12;
        }
        putNumber(VariableHour12Clock, (float) hour);
    }

    /**
     * Write the variable value: {@link #VariableDayOfWeek}
     * 
     */
    private void updateDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        int field = calendar.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK is always one of the seven keys put in dayNames, so a full name such as 日曜日
        // is written.
        putString(VariableDayOfWeek, (String) dayNames.get(field));
    }

    /**
     * 指定された日付の曜日を求めます。
     */
    private void updateDayOfWeekJpOf(String... options) {
        String week = null;

        if (options.length >= 1) {
            // Parsing uses the default locale's default date style, so the text accepted for
            // options[0] depends on the device locale. Text that does not parse throws
            // ParseException, which leaves week null.
            DateFormat format = DateFormat.getDateInstance();

            try {
                Date date = format.parse(options[0]);

                if (date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int field = calendar.get(Calendar.DAY_OF_WEEK);
                    week = (String) dayNames.get(field);
                }
            } catch (ParseException e) {
                // 現状実装では不正な日付が来ても無視して指定なし(null)として処理を継続する
            }
        }

        // Written as null when there are no options or the date does not parse.
        putString(VariableDayOfWeekJpOf, week, options);
    }

    private void updateInDateRange(String... options) {
        // Four options are needed: start month, start day, end month and end day, with "-1"
        // marking an open side as isInDateRange describes.
        if (options.length < 4) {
            DebugLog.logError(LOG_TAG, "Unexpected options count of InDateRange");
            putBoolean(VariableInDateRange, null);
            return;
        }

        if (options[0] == null || options[1] == null
                || options[2] == null || options[3] == null) {
            putBoolean(VariableInDateRange, null);
            return;
        }

        // Integer.parseInt runs outside the try below, so a non-numeric option throws out of this
        // method instead of producing null.
        int start_month = Integer.parseInt(options[0]);
        int start_day = Integer.parseInt(options[1]);
        int end_month = Integer.parseInt(options[2]);
        int end_day = Integer.parseInt(options[3]);

        Calendar calendar = Calendar.getInstance();

        try {
            boolean ret = isInDateRange(calendar, start_month, start_day, end_month, end_day);
            putBoolean(VariableInDateRange, ret, options);
        } catch (IllegalArgumentException e) {
            putBoolean(VariableInDateRange, null, options);
        }
    }

    @Override
    void loadVariable(String key, String... options) {
        // Any of these seven keys refreshes all seven fields together from one Calendar, so they
        // always describe the same moment.
        if (key.equals(VariableMonth) || key.equals(VariableDate)
                || key.equals(VariableHour) || key.equals(VariableHour12Clock)
                || key.equals(VariableMinute) || key.equals(VariableTimePeriod)
                || key.equals(VariableLastMonth))
            updateDateTimeFields();
        else if (key.equals(VariableCurrentTime))
            updateCurrentTime();
        else if (key.equals(VariableIsHoliDay))
            updateIsHoliDay();
        else if (key.equals(VariableDayOfWeek))
            updateDayOfWeek();
        else if (key.equals(VariableDayOfWeekJpOf))
            updateDayOfWeekJpOf(options);
        else if (key.equals(VariableInTargetPeriod))
            updateInTargetPeriod(options);
        else if (key.equals(VariableInDateRange))
            updateInDateRange(options);
        else if (key.equals(VariableInDayOfWeek))
            updateInDayOfWeek(options);
        else if (key.equals(VariableInTimeRange))
            updateInTimeRange(options);
        else if (key.equals(VariableInYearRange))
            updateInYearRange(options);
        else if (key.equals(VariableTimeString))
            putString(VariableTimeString, JapaneseText.formatTime(context, System.currentTimeMillis()), options);
        else if (key.equals(VariableIsFirsyDayOfMonth)) {
            // True only on the 1st of the month.
            Calendar calklendar = Calendar.getInstance();
            int date = calklendar.get(Calendar.DAY_OF_MONTH);
            putBoolean(VariableIsFirsyDayOfMonth, date == 1);
        } else if (key.equals(VariableIsLastDayOfMonth)) {
            Calendar calklendar = Calendar.getInstance();
            int date = calklendar.get(Calendar.DAY_OF_MONTH);
            // getActualMaximum gives the length of the current month, such as 29 in a leap-year
            // February, so the last day is found without a table.
            int maxdate = calklendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            putBoolean(VariableIsLastDayOfMonth, date == maxdate);
        } else if (key.equals(VariableInDayOfWeekBeforeSleep)) {
            updateInDayOfWeekBeforeSleep(options);
        }
    }

}
