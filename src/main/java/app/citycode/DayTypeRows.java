/*
 * Turns stored day summaries into string rows for the day type classifier. buildCalendarRows makes
 * the training set: after a data-sufficiency filter, each past day gives 48 half-hourly rows of
 * departure and return status compared with the current weekday summary, plus alarm match, holiday
 * flag and a label. todayStatus and tomorrowStatus build the matching five-value query row for a
 * single moment. Times are 5-minute slot indices, and NO_DATA marks a slot that is not set.
 */
package app.citycode;

import app.config.HolidayCalendar;
import app.db.HabitRepository;
import app.db.BackupNotifier.DaySummary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class DayTypeRows {

    // 時刻スロットが未設定であることを表す値
    private static final int NO_DATA = 576;

    public static ArrayList buildCalendarRows(Context context) {
        ArrayList out = new ArrayList();

        DaySummary today = loadCurrentDay(context);
        // Without both a departure and a return slot for the current summary, no row can be
        // compared, so the result is an empty list.
        if (today == null || today.departTime == NO_DATA || today.returnTime == NO_DATA) {
            return out; // Not set yet
        }
        ArrayList samples = loadDays(context);
        if (samples == null) {
            return out;
        }
        // hasEnoughData also removes days without a departure from samples, so only the remaining
        // days are turned into rows.
        if (!hasEnoughData(samples)) {
            return out;
        }
        // Each day adds 48 rows, so 10 qualifying days give 480 training rows.
        for (DaySummary day : (ArrayList<DaySummary>) samples) {
            out.addAll(buildRows(day, today));
        }
        return out;
    }

    private static ArrayList buildRows(DaySummary day, DaySummary today) {
        ArrayList out = new ArrayList();
        int actualDepart = day.departTime;
        int actualReturn = day.returnTime;
        int todayDepart = today.departTime;
        int todayReturn = today.returnTime;
        String weekday = Integer.toString(day.weekday);
        // The label comes only from whether a return slot was recorded; the holiday flag goes in
        // as an attribute, not as the label.
        String dayType = dayTypeLabel(day);
        String matchTodayFlag = matchStatus(day.alarmTime, today.alarmTime);
        String isHoliday = day.holiday ? "TRUE" : "FALSE";
        String departStatus = "YET";

        // 5分単位のスロットを30分刻みで1日分
        for (int time = 0; time < 12 * 24; time += 6) {
            // The departure status latches: once it leaves YET it is never recomputed for later
            // half-hours of that day.
            if (departStatus.equals("YET")) {
                departStatus = schedStatus(time, actualDepart, todayDepart);
            }

            // Unlike the departure status, this is recomputed for every half-hour. A day with no
            // return (576) never reaches TRUE here, since time stops at 282.
            String arrialStatus = arrivalStatus(time, actualReturn, todayReturn);
            String row[] = new String[] {weekday, departStatus, arrialStatus, matchTodayFlag, isHoliday, dayType};
            out.add(row);
        }
        return out;
    }

    private static String arrivalStatus(int time, int actualReturn, int todayReturn) {
        // For example, with actualReturn 576 and todayReturn 216, times below 216 give YET and
        // later ones give FALSE.
        if (time >= actualReturn) {
            return "TRUE";
        } else if (time < todayReturn) {
            return "YET";
        }
        return "FALSE";
    }

    private static DaySummary getDayInfo(Context ctx, long timestamp) {
        return HabitRepository.getDaySummary(ctx, timestamp);
    }

    private static String dayTypeLabel(DaySummary row) {
        if (row.returnTime != NO_DATA) {
            return "WEEKDAY";
        } else {
            return "HOLIDAY";
        }
    }

    private static ArrayList loadDays(Context ctx) {
        return HabitRepository.getDaySummaries(ctx);
    }

    private static DaySummary loadCurrentDay(Context ctx) {
        return HabitRepository.getWeekdaySummary(ctx);
    }

    private static boolean isSameDay(Calendar c, long alarmTime) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        long today = d.getTimeInMillis();
        long DAY = 1000 * 60 * 60 * 24;
        // Both ends are inclusive, so an alarm exactly at the next midnight also counts as this
        // day.
        return today <= alarmTime && alarmTime <= today + DAY;
    }

    public static String[] todayStatus(Context ctx, long alarmTime) {
        DaySummary today = loadCurrentDay(ctx);
        if (today == null) {
            return new String[0];
        }
        if (today.departTime == NO_DATA || today.returnTime == NO_DATA) {
            return new String[0];
        }

        Calendar c = Calendar.getInstance();

        long now = c.getTimeInMillis();
        int nowTime = HabitRepository.timeToClockIndex(now);
        DaySummary mayBePrediction = getDayInfo(ctx, now);

        String[] out = new String[5];

        String weekday = Integer.toString(mayBePrediction.weekday);
        // Compares the slot now against the summary for this moment, which is treated as a
        // prediction, and against the current weekday summary, using the same rules as the
        // training rows.
        String departStatus = schedStatus(nowTime, mayBePrediction.departTime, today.departTime);
        String arrivalStatus = arrivalStatus(nowTime, mayBePrediction.returnTime, today.returnTime);
        int predictTime;
        if (alarmTime != -1 && isSameDay(c, alarmTime)) {
            predictTime = HabitRepository.timeToClockIndex(alarmTime);
        } else {
            predictTime = NO_DATA;
        }

        String matchTodayFlag;

        // A learned alarm slot is preferred. Otherwise the alarm-clock time is used only if it
        // falls today and has not yet passed, else the flag becomes NONE.
        if (mayBePrediction.alarmTime != NO_DATA) { // if learned
            matchTodayFlag = matchStatus(mayBePrediction.alarmTime, today.alarmTime);
        } else {
            if (predictTime < nowTime) {
                predictTime = NO_DATA;
            }
            matchTodayFlag = matchStatus(predictTime, today.alarmTime);
        }

        String isHoliday = HolidayCalendar.isTodayHoliday() ? "TRUE" : "FALSE";

        out[0] = weekday;
        out[1] = departStatus;
        out[2] = arrivalStatus;
        out[3] = matchTodayFlag;
        out[4] = isHoliday;

        return out;
    }

    public static String[] tomorrowStatus(Context ctx, long alarmTime) {

        DaySummary today = loadCurrentDay(ctx);
        if (today == null) {
            return new String[0];
        }
        if (today.departTime == NO_DATA || today.returnTime == NO_DATA) {
            return new String[0];
        }
        int nowTime = HabitRepository.timeToClockIndex(System.currentTimeMillis());

        Calendar c = Calendar.getInstance();
        // Everything below is about the following day: weekday, alarm day and holiday lookup.
        c.add(Calendar.DAY_OF_MONTH, 1);

        String[] out = new String[5];

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7.
        String weekday = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
        // Departure and return are not filled in for tomorrow, so slots 1 and 2 of the row stay
        // null.
        String departStatus = null;
        String arrivalStatus = null;
        int predictTime;
        if (alarmTime != -1 && isSameDay(c, alarmTime)) {
            predictTime = HabitRepository.timeToClockIndex(alarmTime);
        } else {
            predictTime = NO_DATA;
        }

        String matchFlag;

        // The flag stays null whenever the alarm slot is later than the current slot index; it is
        // compared with today's alarm slot only otherwise.
        if (predictTime > nowTime) {
            matchFlag = null;
        } else {
            matchFlag = matchStatus(predictTime, today.alarmTime);
        }

        // Calendar.MONTH is zero-based, hence the +1 for the holiday lookup.
        String isHoliday = HolidayCalendar.isHoliday(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
                ? "TRUE" : "FALSE";

        out[0] = weekday;
        out[1] = departStatus;
        out[2] = arrivalStatus;
        out[3] = matchFlag;
        out[4] = isHoliday;

        return out;
    }

    private static boolean hasEnoughData(ArrayList samples) {
        int num = samples.size();

        // Walking backwards keeps remove(n) from shifting entries that have not been checked yet;
        // this also changes the caller's list.
        for (int n = num - 1; n >= 0; n--) {
            DaySummary ds = (DaySummary) samples.get(n);

            if (ds.departTime == NO_DATA) {
                samples.remove(n);
            }
        }

        int sampleCount = samples.size();

        // At least 10 days with a departure are required.
        if (sampleCount < 10) {
            return false;
        }

        int realDepartures = 0;

        for (Object sample : samples) {
            DaySummary ds = (DaySummary) sample;
            if (ds.returnTime != NO_DATA) {
                ++realDepartures;
            }
        }

        // At least half of the remaining days must have a return slot. For example, 12 days need 6
        // or more.
        if (realDepartures * 2 < sampleCount) {
            return false;
        }

        return true;
    }

    private static String schedStatus(int time, int depart, int todayDepart) {
        // Waits until either departure slot is reached, then marks TRUE if the two differ by at
        // most 6 slots (30 minutes). Departures 96 and 100 give TRUE, while 80 and 100 give FALSE
        // from time 84.
        if (time >= todayDepart || time >= depart) {
            if (Math.abs(depart - todayDepart) <= 6) {
                return "TRUE";
            }
            return "FALSE";
        }
        return "YET";
    }

    private static String matchStatus(int alarmTime, int todayTime) {
        // A missing first slot gives NONE, and a missing second slot gives FALSE; both are checked
        // before the 6-slot tolerance.
        if (alarmTime == NO_DATA) {
            return "NONE";
        }
        if (todayTime == NO_DATA) {
            return "FALSE";
        }

        if (Math.abs(alarmTime - todayTime) <= 6) {
            return "TRUE";
        }
        return "FALSE";
    }
}
