/*
 * Classifies the coming day into a status from 0 to 4 from three inputs: whether habit history
 * exists for the processing weekday, when the next system alarm clock fires, and whether a
 * calendar event starts between the next 05:00 and that alarm. getStatus drives the flow, calling
 * getNextAlarmTime, isHabitual and getNextTimeAt, and calls getNextEventTime, which uses
 * findEarliestEvent, in only one branch. The helpers report a missing alarm, missing calendar
 * permission or no matching event as -1.
 */
package app.db;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import app.citycode.HabitExplorer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.welrirel.android.environment.db.data.HabitHistoryData;

public abstract class DayStatusChecker {

    public static int getStatus(Context context) {
        long tatget = Calendar.getInstance().getTimeInMillis();
        long nextAlarm = getNextAlarmTime(context);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tatget);

        // 2時以降の場合は処理日付を明日とみなす
        if (calendar.get(Calendar.HOUR_OF_DAY) > 2) {
            // Hours 3 and later roll forward, so Monday 23:00 yields Tuesday while Monday 01:30
            // stays Monday; isHabitual repeats the same hour test for its 6 or 7 day step, so the
            // two must stay in step.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        int day = calendar.get(Calendar.DAY_OF_WEEK);

        int habitStatus = 1;
        int habit1Category = HabitRepository.findClockIndex(context, 1, day);
        boolean isHabit = DayStatusChecker.isHabitual(context, tatget, day);

        // In both branches the alarm must fall in the closed window from the next 05:00 to 7 hours
        // (25200000 ms) later; at Monday 23:00 that is Tuesday 05:00 to 12:00, so a Tuesday 06:30
        // alarm qualifies.
        if (isHabit) {
            // 次のアラームが設定済みで、一日開始時刻(5時)から7時間以内の場合
            if (-1 != nextAlarm && getNextTimeAt(5, 0, tatget) <= nextAlarm
                    && getNextTimeAt(5, 0, tatget) + 25200000L >= nextAlarm) {
                // 次の習慣時刻が次のアラームより1時間以上早い場合
                if (habit1Category != -1 && HabitExplorer.nextSlotTime(habit1Category, tatget) + 3600000 < nextAlarm) {
                    // Status 2 when a slot category exists (a value other than -1) and its next
                    // slot time plus one hour (3600000 ms) is still before the alarm.
                    habitStatus = 2;
                } else {
                    // 一日開始時刻からアラームまでにカレンダーの予定がある場合
                    if (getNextEventTime(context, tatget, nextAlarm) != -1) {
                        // Status 3 when an event begins strictly between 05:00 and the alarm, 4
                        // otherwise; without calendar permission the lookup gives -1, so the
                        // result is 4.
                        habitStatus = 3;
                    } else {
                        habitStatus = 4;
                    }
                }
            } else {
                // Status 1 covers habitual days with no alarm or with an alarm outside the window.
                habitStatus = 1;
            }
        } else {
            //デフォルト
            if (getNextTimeAt(5, 0, tatget) <= nextAlarm &&
                    nextAlarm <= getNextTimeAt(5, 0, tatget) + 25200000L) {
                // Without habit history an in-window alarm gives 4 and anything else 0; a missing
                // alarm (-1) always fails here because the window start is a positive time.
                habitStatus = 4;
            } else {
                habitStatus = 0;
            }
        }

        return habitStatus;
    }

    /**
     * No history means false, one entry must fall on the calendar date one week before the
     * processing day, and two or more need at least two entries newer than one month before
     * target.
     */
    static boolean isHabitual(Context context, long target, int day) {
        List< HabitHistoryData > histories = HabitRepository.getHabitHistoriesByType( context, 8, day );
        Calendar calendar = Calendar.getInstance();
        if (histories.size() == 0) {
            // 履歴なし
            return false;
        } else if (histories.size() == 1) {
            // 履歴が1件の場合は、先週の同じ日のものであれば習慣とみなす
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

            calendar.setTimeInMillis( target );
            if (calendar.get( Calendar.HOUR_OF_DAY ) > 2) {
                // 処理が行われている日付をスケジュールとする日の基準とする
                calendar.add( Calendar.DAY_OF_MONTH, -6 );
            } else {
                calendar.add( Calendar.DAY_OF_MONTH, -7 );
            }

            String today = sdf.format( calendar.getTime() );

            calendar.setTimeInMillis( histories.get( 0 ).getTimestamp() );
            String lastWeek = sdf.format( calendar.getTime() );

            if (today.equals( lastWeek )) {
                return true;
            } else {
                return false;
            }
        } else {
            // 直近1か月以内の履歴を数える
            int count = 0;
            calendar.setTimeInMillis( target );
            // Month subtraction clamps the day, so March 31 becomes the last day of February; only
            // entries strictly after that instant count.
            calendar.add( Calendar.MONTH, -1 );

            for (int i = 0; i < histories.size(); i++) {
                if (histories.get( i ).getTimestamp() > calendar.getTimeInMillis()) {
                    count++;
                }
            }
            if (count >= 2) {
                // 直近1か月以内に2回以上の履歴あり の場合はuse
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Trigger time of the next alarm clock the system reports, in epoch milliseconds, or -1 when
     * none is set.
     */
    public static long getNextAlarmTime(Context context) {
        long nextAlarm = -1;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo timeInfo = alarmManager.getNextAlarmClock();
        if (timeInfo != null) {
            nextAlarm = timeInfo.getTriggerTime();
        }

        return nextAlarm;
    }

    public static long getNextEventTime(Context context, long target, long alarmTime) {
        long nextEventTime = -1;

        // Without READ_CALENDAR the provider is not queried, and callers treat the -1 the same as
        // no event.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return -1;
        } else {
            nextEventTime = findEarliestEvent(context, target, alarmTime);
        }

        return nextEventTime;
    }

    /**
     * Returns the first moment at hour:min:00.000 local time not earlier than target: at 04:00 it
     * gives today 05:00, at 06:10 tomorrow 05:00, and exactly 05:00 returns target itself.
     */
    static long getNextTimeAt(int hour, int min, long target) {
        Calendar record = Calendar.getInstance();

        record.setTimeInMillis(target);
        record.set( Calendar.HOUR_OF_DAY, hour );
        record.set( Calendar.MINUTE, min);
        record.set( Calendar.SECOND,0 );
        record.set( Calendar.MILLISECOND,0 );

        if (record.getTimeInMillis() < target) {
            record.add( Calendar.DATE, 1);
        }

        return record.getTimeInMillis();
    }

    private static long findEarliestEvent(Context context, long target, long alarm) {
        long earliestTime = Long.MAX_VALUE;
        long startTime = getNextTimeAt(5, 0, target);
        // An alarm before the window start leaves an empty range, so -1 is returned without a
        // query.
        if (startTime > alarm) {
            return -1;
        }

        // Appending begin/end millis to the Instances URI returns instances overlapping that
        // range, so begin times are filtered again below.
        Uri eventUri = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, startTime + "/" + alarm);
        ContentResolver cr = context.getContentResolver();

        String projection[] = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY};
        Cursor cursor = cr.query(eventUri, projection, null, null, null);

        if (cursor == null) {
            return -1;
        }

        while (cursor.moveToNext()) {
            long eventStartTime;
            eventStartTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
            if (cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1) {
                // All-day instances store their begin at UTC midnight; subtracting the raw offset
                // moves it to local midnight, which lies before 05:00, so an all-day event on the
                // start's own date fails the range test.
                eventStartTime -= (long) TimeZone.getDefault().getRawOffset();
            }

            // Both bounds are strict, so an event starting exactly at 05:00 or exactly at the
            // alarm is ignored.
            if (
                    (startTime < eventStartTime)
                            && (eventStartTime < alarm)
                            && (eventStartTime < earliestTime)
            ) {
                earliestTime = eventStartTime;
            }
        }

        cursor.close();

        if (earliestTime == Long.MAX_VALUE) {
            return -1;
        }

        return earliestTime;
    }
}
