/*
 * Turns a priority from 1 to 4 and a time of day into a slot number from 0 to 4. computeSlot is a
 * pure lookup on hour, minute, day type and a holiday flag. currentSlot fills those in from
 * DayTypeExplorer, DailyAreaExplorer and the system clock, then delegates to computeSlot. A result
 * of 0 means no slot; it comes from a true holiday flag, a priority outside 1 to 4, a day type
 * that is none of WEEKDAY, HOLIDAY or UNKNOWN, or priority 1 before 17:00.
 */
package app.model;

import android.content.Context;

import java.util.Calendar;

import app.citycode.DailyAreaExplorer;
import app.citycode.DayTypeExplorer;
import jp.co.welrirel.android.environment.db.data.DayType;

/**
 * 時間別発話カテゴリを判断するクラスです。
 *
 */
public class TimeSlotCalculator {
    /**
     * Created on the first getInstance call and reused after that, along with its two providers
     * and its Calendar.
     */
    private static TimeSlotCalculator instance;
    private DayTypeExplorer dayTypeProvider;
    private DailyAreaExplorer holidayProvider;
    /**
     * One Calendar serves every currentSlot call. Each call resets it to the current time before
     * reading it.
     */
    private Calendar calendar;

    private TimeSlotCalculator() {
        this.dayTypeProvider = DayTypeExplorer.getInstance();
        this.holidayProvider = DailyAreaExplorer.getInstance();
        this.calendar = Calendar.getInstance();
    }

    public static TimeSlotCalculator getInstance() {
        if (instance == null) instance = new TimeSlotCalculator();
        return instance;
    }

    /**
     * The day is split into five bands: before 11:30, 11:30 to 12:29, 12:30 to 17:59, 18:00 to
     * 19:29, and 19:30 onward. Each band maps priorities 1 to 4 onto a permutation of 1 to 4. For
     * example, a weekday at 12:45 with priority 2 lands in the third band and returns 3.
     */
    public int computeSlot(int priority, int hour, int minute, DayType dayType, boolean holiday) {
        int result = 0;

        // A true holiday flag skips every table, so the result stays 0 for all priorities.
        if(holiday == false) {
            if(dayType == DayType.WEEKDAY) {
                // The minute test stretches this band to 11:29; 11:30 falls into the next band.
                if (hour < 11 || (hour == 11 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 3;
                            break;
                        case 3:
                            result = 2;
                            break;
                        case 4:
                            result = 1;
                            break;
                    }
                } else if (hour < 12 || (hour == 12 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 3;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = 1;
                            break;
                        case 4:
                            result = 4;
                            break;
                    }
                } else if (hour < 18) {
                    // Same mapping as before 11:30. The lunch band and the 18:00 to 19:29 band
                    // share the other mapping, in which priority 4 gets 4.
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 3;
                            break;
                        case 3:
                            result = 2;
                            break;
                        case 4:
                            result = 1;
                            break;
                    }
                } else if(hour < 19 || (hour == 19 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 3;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = 1;
                            break;
                        case 4:
                            result = 4;
                            break;
                    }
                } else {
                    // From 19:30 to midnight, priority 2 drops to 1 and priority 3 rises to 3. The
                    // holiday tables use this same mapping in their last band.
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 1;
                            break;
                        case 3:
                            result = 3;
                            break;
                        case 4:
                            result = 2;
                            break;
                    }
                }
            } else if(dayType == DayType.HOLIDAY || dayType == DayType.UNKNOWN) {
                // UNKNOWN shares the holiday tables. Compared with weekdays, the results for
                // priorities 2 and 3 swap in the first four bands, while the evening band is
                // identical.
                if (hour < 11 || (hour == 11 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = 3;
                            break;
                        case 4:
                            result = 1;
                            break;
                    }
                } else if (hour < 12 || (hour == 12 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 3;
                            break;
                        case 2:
                            result = 1;
                            break;
                        case 3:
                            result = 2;
                            break;
                        case 4:
                            result = 4;
                            break;
                    }
                } else if (hour < 18) {
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = 3;
                            break;
                        case 4:
                            result = 1;
                            break;
                    }
                } else if(hour < 19 || (hour == 19 && minute < 30)) {
                    switch (priority) {
                        case 1:
                            result = 3;
                            break;
                        case 2:
                            result = 1;
                            break;
                        case 3:
                            result = 2;
                            break;
                        case 4:
                            result = 4;
                            break;
                    }
                } else {
                    switch (priority) {
                        case 1:
                            result = 4;
                            break;
                        case 2:
                            result = 1;
                            break;
                        case 3:
                            result = 3;
                            break;
                        case 4:
                            result = 2;
                            break;
                    }
                }
            }
        }

        // priority 1 is never chosen before 17:00
        if(priority == 1 && hour < 17)
            result = 0;

        // Worked values for priority 1, on either day type: 17:10 gives 4, 18:45 gives 3 and 20:00
        // gives 4. At 12:45 the table gives 4, but the check above turns it into 0.
        return result;
    }

    /**
     * Calendar.getInstance uses the default time zone, so hour and minute are local, and
     * HOUR_OF_DAY runs from 0 to 23.
     */
    public int currentSlot(Context context, int priority) {
        DayType dayType = dayTypeProvider.getTodayDayType(context);
        boolean holiday = holidayProvider.checkCurrentLocation(context);
        long now = System.currentTimeMillis();

        calendar.setTimeInMillis(now);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return computeSlot(priority, hour, minute, dayType, holiday);
    }
}
