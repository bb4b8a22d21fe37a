/*
 * Publishes habit timings and day counts as Number variables. The constructor registers fourteen
 * names, and loadVariable sends each name to one update method that reads HabitRepository or the
 * habit-history content provider and stores the result with putNumber. Each repository-based
 * update turns a -1 result into null, so readers get NullDataException rather than a sentinel.
 * Only ReturnHomeDays and GetoutHomeDays use option arguments; every other value is stored under
 * the bare name and must be read without arguments.
 */
package app.collector;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import app.db.HabitRepository;
import app.util.DateUtils;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;

public class HabitCollector extends AbstractDataCollector {
    private final Context context;

    HabitCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "ReturnHomeTime");
        addVariable(ValueType.Number, "ReturnHomeTimeAverageDiff");
        addVariable(ValueType.Number, "AverageReturnHomeTime");
        addVariable(ValueType.Number, "ReturnHomeDays");
        addVariable(ValueType.Number, "GetoutHomeTime");
        addVariable(ValueType.Number, "GetoutHomeTimeAverageDiff");
        addVariable(ValueType.Number, "AverageGetoutHomeTime");
        addVariable(ValueType.Number, "GetoutHomeDays");
        addVariable(ValueType.Number, "WakeupTime");
        addVariable(ValueType.Number, "WakeupTimeAverageDiff");
        addVariable(ValueType.Number, "AverageWakeupTime");
        addVariable(ValueType.Number, "AverageGoSleepTimeDiff");
        addVariable(ValueType.Number, "NumberOfDaysAfterGetOutTheHouse");
        addVariable(ValueType.Number, "OfficeInAverageDiff");
    }

    private void updateOfficeInAverageDiff() {
        // If secondsSinceMidnight returns 34200 and the repository returns 32400, 1800 is stored;
        // a repository result of -1 stores null.
        long currentTime = secondsSinceMidnight(System.currentTimeMillis());
        long latestGetOutTime = HabitRepository.getType6Seconds(context);
        Float number = (latestGetOutTime != -1) ? (float)currentTime - latestGetOutTime : null;
        putNumber("OfficeInAverageDiff", number);
    }

    /**
     * Expects exactly two options, parsed as long start and end bounds. Any other count, a
     * non-numeric option (logged) or a -1 count stores null. The value always goes under the
     * option-suffixed key, e.g. "ReturnHomeDays-1000-2000", so the getter finds it and reports
     * NullDataException rather than an unknown variable.
     */
    private void updateReturnHomeDays(String[] schedule_option) {
        int optionLength = schedule_option.length;
        Float number = null;
        // The try block is the body of the if, so parsing happens only when there are two options.
        if (optionLength == 2) try {
            long startDate = Long.parseLong(schedule_option[0]);
            long endtDate = Long.parseLong(schedule_option[1]);
            int value = HabitRepository.countType3ClocksBetween(context, startDate, endtDate);
            if (value != -1) {
                number = (float)value;
            }
        } catch (NumberFormatException e) {
            DebugLog.logErrorWithStack(getClass().getSimpleName(), "setReturnHomeDays option is not valid", e);
        }
        putNumber("ReturnHomeDays", number, schedule_option);
    }

    private void updateReturnHomeTime() {
        long value = HabitRepository.getLatestType3Time(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("ReturnHomeTime", number);
    }

    /**
     * The latest time minus the average, e.g. 30000 and 29000 give 1000; null if either read is
     * -1.
     */
    private void updateReturnHomeTimeAverageDiff() {
        long latestTime = HabitRepository.getLatestType3Time(context);
        long average = HabitRepository.getType3Seconds(context);
        Float value = (latestTime  != -1 && average != -1) ? (float)latestTime  - average : null;
        putNumber("ReturnHomeTimeAverageDiff", value);
    }

    private void updateWakeupTime() {
        long value = HabitRepository.getLatestType1Time(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("WakeupTime", number);
    }

    /**
     * Same -1 rule and subtraction as the return-home difference, using the Type1 repository
     * reads.
     */
    private void updateWakeupTimeAverageDiff() {
        long latestTime = HabitRepository.getLatestType1Time(context);
        long average = HabitRepository.getType1Seconds(context);
        Float value = (latestTime  != -1 && average != -1) ? (float)latestTime  - average : null;
        putNumber("WakeupTimeAverageDiff", value);
    }

    /**
     * Subtracts the millis of DateUtils.clearTimeOfDay applied to the current Calendar, then
     * divides by 1000 as a long, dropping leftover milliseconds.
     */
    private long secondsSinceMidnight(long dateTime) {
        return (dateTime - DateUtils.clearTimeOfDay(Calendar.getInstance()).getTimeInMillis()) / 1_000;
    }

    private void updateAverageGetoutHomeTime() {
        long value = HabitRepository.getType2Seconds(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("AverageGetoutHomeTime", number);
    }

    private void updateAverageGoSleepTimeDiff() {
        // Passes the current time to the repository; only -1 counts as missing, and other negative
        // results are kept.
        long averageGoSleepTimeDiff = HabitRepository.getType4OffsetSeconds(context, System.currentTimeMillis());
        Float value = (-1 != averageGoSleepTimeDiff) ? (float)averageGoSleepTimeDiff : null;
        putNumber("AverageGoSleepTimeDiff", value);
    }

    private void updateAverageReturnHomeTime() {
        long value = HabitRepository.getType3Seconds(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("AverageReturnHomeTime", number);
    }

    private void updateAverageWakeupTime() {
        long value = HabitRepository.getType1Seconds(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("AverageWakeupTime", number);
    }

    /**
     * Same option rules as updateReturnHomeDays: without two numeric options the stored value is
     * null, and it is always stored under the option-suffixed key.
     */
    private void updateGetoutHomeDays(String[] schedule_option) {
        int optionLength = schedule_option.length;
        Float number = null;
        if (optionLength == 2) try {
            long startDate = Long.parseLong(schedule_option[0]);
            long endtDate = Long.parseLong(schedule_option[1]);
            int value = HabitRepository.countType2ClocksBetween(context, startDate, endtDate);
            if (value != -1) {
                number = (float)value;
            }
        } catch (NumberFormatException e) {
            DebugLog.logErrorWithStack(getClass().getSimpleName(), "setGetoutHomeDays option is not valid", e);
        }
        putNumber("GetoutHomeDays", number, schedule_option);
    }

    private void updateGetoutHomeTime() {
        long value = HabitRepository.getLatestType2Time(context);
        Float number = (value != -1) ? (float)value : null;
        putNumber("GetoutHomeTime", number);
    }

    /**
     * The result is stored under "GetoutHomeTimeAverageDiff".
     */
    private void updateGetoutHomeTimeAverageDiff() {
        long latestGetOutTime = HabitRepository.getLatestType2Time(context);
        long averageGetOutTime = HabitRepository.getType2Seconds(context);
        Float number = (latestGetOutTime != -1 && averageGetOutTime != -1) ? (float)latestGetOutTime - averageGetOutTime : null;
        putNumber("GetoutHomeTimeAverageDiff", number);
    }

    private void updateNumberOfDaysAfterGetOutTheHouse() {
        // Takes DAYTIME from the newest row with HABITTYPEID 2, ordered by HABITHISTRYID
        // descending, with LIMIT 1 appended to the sort clause.
        Cursor cursor = context.getContentResolver().query(EnvInteligenceDBData.HabitHistory.URI,
                new String[] {"DAYTIME"},
                "HABITTYPEID = 2",
                null,
                "HABITHISTRYID DESC LIMIT 1");
        Float number = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long daytime = cursor.getLong(cursor.getColumnIndexOrThrow("DAYTIME"));
                long now = System.currentTimeMillis();
                // A DAYTIME at or after now leaves null. Otherwise whole days are kept by integer
                // division: 36 hours ago is 129600000 ms / 86400000 = 1.
                if (daytime < now) {
                    number = (float)(int)((now - daytime)/(60*60*24*1000));
                }
                // The cursor is closed on both the row and no-row paths; a null cursor or an empty
                // result stores null.
                cursor.close();
            } else {
                cursor.close();
            }
        }
        putNumber("NumberOfDaysAfterGetOutTheHouse", number);
    }

    @Override
    void loadVariable(String key, String... option) {
        if (key.equals("ReturnHomeTime")) {
            updateReturnHomeTime();
        } else if (key.equals("ReturnHomeTimeAverageDiff")) {
            updateReturnHomeTimeAverageDiff();
        } else if (key.equals("AverageReturnHomeTime")) {
            updateAverageReturnHomeTime();
        } else if (key.equals("ReturnHomeDays")) {
            updateReturnHomeDays(option);
        } else if (key.equals("GetoutHomeTime")) {
            updateGetoutHomeTime();
        } else if (key.equals("GetoutHomeTimeAverageDiff")) {
            updateGetoutHomeTimeAverageDiff();
        } else if (key.equals("AverageGetoutHomeTime")) {
            updateAverageGetoutHomeTime();
        } else if (key.equals("GetoutHomeDays")) {
            updateGetoutHomeDays(option);
        } else if (key.equals("WakeupTime")) {
            updateWakeupTime();
        } else if (key.equals("WakeupTimeAverageDiff")) {
            updateWakeupTimeAverageDiff();
        } else if (key.equals("AverageWakeupTime")) {
            updateAverageWakeupTime();
        } else if (key.equals("AverageGoSleepTimeDiff")) {
            updateAverageGoSleepTimeDiff();
        } else if (key.equals("NumberOfDaysAfterGetOutTheHouse")) {
            updateNumberOfDaysAfterGetOutTheHouse();
        } else if (key.equals("OfficeInAverageDiff")) {
            updateOfficeInAverageDiff();
        }
    }
}
