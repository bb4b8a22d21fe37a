/*
 * Turns a memo's notify type (1 and 2 are alarm kinds, 3 a timer) into AlarmClock intents and
 * checks whether a memo can be acted on. validate returns an error code, and createVoiceIntent
 * either launches an alarm or timer at once or returns an intent for the caller to start. Times
 * come from the memo's start millis, from its sent count read as seconds, or, when hasValdeNia is
 * true, from the popular alarm time in AlarmHistoryDao. All time math uses the device clock and
 * the default Calendar time zone.
 */
package valdenia;

import app.db.AlarmHistoryDao;
import app.db.DayStatusChecker;
import app.memo.MemoData;
import app.util.DebugLog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

public abstract class ValdeNiaIntents {

    // Days from curr to morning (0..2), or -1 if further apart
    public static int daysBetween(long morning, long curr) {
        // Compares calendar days, not elapsed time: curr is moved forward by 0, 1 and then 2 days,
        // and each shifted day is matched on year and day of year. Example: curr Monday 23:00 and
        // morning Tuesday 06:00 give 1; a morning before curr's day, or three or more days ahead,
        // gives -1.
        Calendar day1 = Calendar.getInstance();
        day1.setTimeInMillis(morning);
        int days = 0;

        while (true) {
            Calendar day2 = Calendar.getInstance();
            day2.setTimeInMillis(curr);
            day2.add(Calendar.DAY_OF_YEAR, days);
            if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                    && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR))
                return days;
            // Post-increment: offset 2 is still compared before the next pass returns -1, so
            // offsets 0, 1 and 2 are all tried.
            if (days++ >= 2)
                return -1;
        }
    }

    // Encodes the time as HHmm plus 10000 times the day offset from today
    public static int encodeTime(long inTime) {
        // A -1 from daysBetween subtracts 10000, so times outside today to the day after tomorrow
        // encode as negative numbers.
        int dateRelativeMiniute = daysBetween(inTime, System.currentTimeMillis());
        // kk is the 1 to 24 hour field, so midnight formats as 2400 and is folded to 0 below;
        // parsing drops leading zeros. Example: 07:05 tomorrow encodes as 705 + 10000 = 10705.
        int time = Integer.valueOf(new SimpleDateFormat("kkmm").format(new Date(inTime)));
        if (time >= 2400)
            time -= 2400;
        return time + (dateRelativeMiniute * 10000);
    }

    public static int minutesUntil(long time) {
        // Integer division truncates toward zero: 90 seconds ahead gives 1, and past times give 0
        // or negative values.
        return (int) ((time - System.currentTimeMillis()) / (1000 * 60));
    }

    public static Intent getFallbackIntent(Context context, MemoData memo) {
        Intent i;
        // Types 1 and 2 share the alarm list intent, 3 gets the timer list, and any other type
        // yields null.
        switch (memo.getNotifyType()) {
            case 1:
            case 2:
                i = getAlarmIntent(context);
                break;
            case 3:
                i = getTimerIntent(context);
                break;
            default:
                i = null;
        }

        return i;
    }

    public static long getTriggerMillis(Context context, MemoData memo) {

        long notifyTime = -1;
        Calendar calendar = Calendar.getInstance();

        // Without the alarm-before flag there is no trigger; type 3 and unknown types skip the
        // switch and also return -1.
        if (!memo.hasAlarmBefore()) {
            return -1;
        }

        switch (memo.getNotifyType()) {
            case 1:
                if (memo.hasValdeNia()) {
                    int[] normalAlarmTime = AlarmHistoryDao.getPopularAlarmTime(context);
                    if (normalAlarmTime != null) {
                        // Only hour and minute are set, so seconds and millis stay those of now. A
                        // time already past today moves to tomorrow: at 08:00 with a usual time of
                        // 07:00 the result is 07:00 the next day.
                        calendar.set(Calendar.HOUR_OF_DAY, normalAlarmTime[0]);
                        calendar.set(Calendar.MINUTE, normalAlarmTime[1]);
                        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        notifyTime = calendar.getTimeInMillis();
                    } else {
                        return -1;
                    }
                } else {
                    notifyTime = memo.getStartMillis();
                }
                break;

            case 2:
                // The sent count is read as seconds and cut to whole minutes: 150 seconds adds 2
                // minutes to now.
                calendar.add(Calendar.MINUTE, memo.getSentCount() / 60);
                notifyTime = calendar.getTimeInMillis();
                break;
        }

        return notifyTime;
    }

    public static int secondsUntil(long time) {
        return (int) ((time - System.currentTimeMillis()) / 1000);
    }

    public static int minutesUntilAlarm(Context context, long triggerMillis) {
        final long diff = triggerMillis - DayStatusChecker.getNextAlarmTime(context);
        // More than a day after the reported next alarm collapses to the 2000 sentinel; negative
        // differences are returned unbounded.
        return (diff > DateUtils.DAY_IN_MILLIS) ? 2000 : (int) (diff / (1000 * 60));
    }

    public static int minutesUntilUsualTime(Context context, long triggerMillis) {
        // A null popular time gives the same 2000 sentinel as minutesUntilAlarm.
        final int times[] = AlarmHistoryDao.getPopularAlarmTime(context);
        if (times == null)
            return 2000;
        Calendar cal = Calendar.getInstance();
        // The usual time is placed on today's date, then the difference is folded into the range
        // above -12 hours up to 12 hours. Example: trigger 23:00, usual 01:00 gives 22 hours,
        // folded to -2 hours, so -120.
        cal.set(Calendar.HOUR_OF_DAY, times[0]);
        cal.set(Calendar.MINUTE, times[1]);
        long diff = triggerMillis - cal.getTimeInMillis();
        if (diff > DateUtils.HOUR_IN_MILLIS * 12)
            diff -= DateUtils.DAY_IN_MILLIS;
        if (diff <= -DateUtils.HOUR_IN_MILLIS * 12)
            diff += DateUtils.DAY_IN_MILLIS;
        return (int) (diff / (1000 * 60));
    }

    public static int validate(Context context, MemoData memo) {
        return validateWithApps(context, memo, null);
    }

    static int validateWithApps(Context context, MemoData memo,
                                List specialApps) {
        // 0 means usable. For types 1 and 2 the memo codes are 1 for no alarm-before flag, 2 for
        // no specified time, 4 for no specified time with a past start, and 3 for a missing usual
        // time; a nonzero show-alarms app check wins over them. Without a memo code, the set-alarm
        // app check decides.
        int rv;
        switch (memo.getNotifyType()) {
            case 1:
            case 2:
                if (!memo.hasAlarmBefore()) {
                    rv = 1;
                } else if (!isTimeSpecified(memo)) {
                    rv = isAlarmPast(memo) ? 4 : 2;
                } else {
                    rv = (!memo.hasValdeNia()
                            || AlarmHistoryDao.getPopularAlarmTime(context) != null) ? -1 : 3;
                }
                if (rv != -1) {
                    int appError = AlarmAppResolver.checkAlarmApp(context, AlarmClock.ACTION_SHOW_ALARMS,
                            specialApps);
                    if (appError != 0)
                        return appError;
                    return rv;
                }
                rv = AlarmAppResolver.checkAlarmApp(context, AlarmClock.ACTION_SET_ALARM, specialApps);
                if (rv != 0)
                    return rv;
                break;
            case 3:
                // For timers the app check runs first, so an app error hides codes 1 and 2; types
                // other than 1, 2 and 3 pass as 0.
                rv = AlarmAppResolver.checkAlarmApp(context, AlarmClock.ACTION_SET_TIMER, specialApps);
                if (rv != 0)
                    return rv;
                if (!memo.hasAlarmBefore())
                    return 1;
                if (!isDurationValid(memo))
                    return 2;
                break;

        }
        return 0;
    }

    static List queryPreferredActivities(Context context,
                                         String theAction) {
        PackageManager pm = context.getPackageManager();
        // For each activity answering the action, its package's preferred activities are read; if
        // any filter's first action equals theAction, that single activity is returned at once.
        // Otherwise the whole list goes to AlarmAppResolver.filterActivities.
        List list = pm.queryIntentActivities(new Intent(theAction),
                PackageManager.MATCH_DEFAULT_ONLY);
        for (Object r : list) {
            List<IntentFilter> outFilters = new ArrayList<>();
            List<ComponentName> outActivities = new ArrayList<>();
            pm.getPreferredActivities(outFilters, outActivities,
                    ((ResolveInfo) r).activityInfo.packageName);
            if (outActivities.size() > 0) {
                for (int i = 0; i < outFilters.size(); i++) {
                    String action = outFilters.get(i).getAction(0);
                    if (theAction.equals(action))
                        return Collections.singletonList(r);
                }
            }
        }
        return AlarmAppResolver.filterActivities(pm, list);
    }

    public static int normalizeKind(MemoData memo) {
        int rv = memo.getNotifyType();
        // Folds type 2 into 1 so both alarm kinds compare equal; other values pass through.
        return rv == 2 ? 1 : rv;
    }

    public static boolean isTimeSpecified(MemoData memo) {
        // && binds tighter than ||: a usual-time memo always counts, type 1 needs a start within
        // the next day, and type 2 a sent count of 1 to 86400 seconds.
        return memo.hasValdeNia()
                || memo.getNotifyType() == 1 && isWithinNextDay(memo)
                || memo.getNotifyType() == 2 && isValidSeconds(memo.getSentCount());
    }

    public static boolean isDurationValid(MemoData memo) {
        // A positive count must be within a day; a zero or negative count falls back to the start
        // time, which must still be ahead, the same choice startTimer makes for its length.
        return isValidSeconds(memo.getSentCount())
                || (memo.getSentCount() <= 0) && secondsUntil(memo.getStartMillis()) > 0;
    }

    private static boolean isAlarmPast(MemoData memo) {
        return memo.getStartMillis() < System.currentTimeMillis();
    }

    private static boolean isValidSeconds(int seconds) {
        return seconds > 0 && seconds <= 60 * 60 * 24;
    }

    private static boolean isWithinNextDay(MemoData memo) {
        long currentMillis = System.currentTimeMillis();
        // Both bounds are strict, so a start exactly now or exactly 24 hours ahead fails;
        // 1000*60*60*24 is 86400000, within int range.
        return (memo.getStartMillis() > currentMillis)
                && (memo.getStartMillis() < (currentMillis + (1000 * 60 * 60 * 24)));
    }

    private static Intent startAlarm(Context context, int hour, int min,
                                     MemoData memo) {
        String message;
        // Returns null once the alarm activity has started; the built intent comes back when
        // canHandle rejects it or the launch throws.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, min);
        message = context.getString(R.string.voice_command_header)
                + context.getString(R.string.voice_command_alarm_message);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (AlarmAppResolver.canHandle(context, memo, intent)) {
                // History is written before startActivity, so the time stays recorded even when
                // the launch throws.
                AlarmHistoryDao.saveAlarmTime(context, hour, min);
                context.startActivity(intent);
                intent = null;
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.debugLog("ValdeNiaManager", "ActivityNotFoundException : ACTION_SET_ALARM");
            DebugLog.debugLog("ValdeNiaManager", e.toString());
        }
        return intent;
    }

    private static Intent buildAlarmLater(Context context, MemoData memo) {
        Intent rv;
        int time = memo.getSentCount();
        // Example: at 23:50 with a count of 1200 seconds the alarm is set for hour 0, minute 10.
        if (isValidSeconds(time)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, time);
            rv = startAlarm(context, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), memo);
        } else {
            DebugLog.debugLog("ValdeNiaManager", "setAlarmLater() Not within one day");
            rv = getAlarmIntent(context);
        }
        return rv;
    }

    public static Intent createVoiceIntent(Context context, MemoData memo) {
        // Each type without the alarm-before flag gets the list screen for its kind; unknown types
        // give null.
        switch (memo.getNotifyType()) {
            case 1:
                if (!memo.hasAlarmBefore()) {
                    return getAlarmIntent(context);
                } else if (memo.hasValdeNia()) {
                    return createUsualAlarm(context, memo);
                } else {
                    return createValdeNia(context, memo);
                }
            case 2:
                if (!memo.hasAlarmBefore()) {
                    return getAlarmIntent(context);
                } else {
                    return buildAlarmLater(context, memo);
                }
            case 3:
                if (!memo.hasAlarmBefore()) {
                    return getTimerIntent(context);
                }
                // Unlike startAlarm, startTimer returns its intent even after launching it.
                return startTimer(context, memo);
            default:
                return null;
        }
    }

    private static Intent createUsualAlarm(Context context,
                                           MemoData memo) {
        final int[] times = AlarmHistoryDao.getPopularAlarmTime(context);
        Intent rv;
        if (times != null) {
            rv = startAlarm(context, times[0], times[1], memo);
        } else {
            DebugLog.debugLog("ValdeNiaManager", "UsualAlarmTime not found");
            rv = getAlarmIntent(context);
        }
        return rv;
    }

    private static Intent startTimer(Context context, MemoData memo) {
        String message;
        Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
        int seconds = memo.getSentCount();
        if (seconds <= 0)
            seconds = secondsUntil(memo.getStartMillis());
        if (isValidSeconds(seconds)) {
            // canHandle sees the bare action before any extras are added.
            if (AlarmAppResolver.canHandle(context, memo, intent)) {
                intent.putExtra(AlarmClock.EXTRA_LENGTH, seconds);
                message = context.getString(R.string.voice_command_header)
                        + context
                        .getString(R.string.voice_command_alarm_message);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.debugLog("ValdeNiaManager", "ActivityNotFoundException : ACTION_SET_TIMER");
                    DebugLog.debugLog("ValdeNiaManager", e.toString());
                }
            }
        } else {
            DebugLog.debugLog("ValdeNiaManager", "setTimer() Not within one day");
            intent = getTimerIntent(context);
        }
        return intent;
    }

    private static Intent createValdeNia(Context context, MemoData memo) {
        Intent rv;
        if (isWithinNextDay(memo)) {
            Calendar cal = Calendar.getInstance();
            // Only hour and minute of the start date go into the intent; the day itself is not
            // passed.
            cal.setTime(memo.getStartDate());
            rv = startAlarm(context, cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), memo);
        } else {
            DebugLog.debugLog("ValdeNiaManager", "setValdeNia() Not within one day");
            rv = getAlarmIntent(context);
        }
        return rv;
    }

    private static Intent getAlarmIntent(Context context) {
        Intent intent = AlarmAppResolver.getShowAlarmsIntent(context);
        // setFlags replaces any flags the resolver set with FLAG_ACTIVITY_NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent getTimerIntent(Context context) {
        Intent intent = AlarmAppResolver.getShowTimersIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
