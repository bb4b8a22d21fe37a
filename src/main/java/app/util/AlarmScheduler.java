package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;

/**
 * Sets the app's one-shot alarms. An alarm fires at the given time of the given clock type even
 * while the device idles: exactly where the app may set exact alarms, else as close as the system
 * allows.
 */
public abstract class AlarmScheduler {

    public static void schedule(AlarmManager alarmManager, int type, long triggerAtMillis,
                                PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        }
    }

    public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis,
                                PendingIntent operation) {
        schedule(alarmManager, type, triggerAtMillis, operation);
    }

    public static void setExact(AlarmManager alarmManager, int type, long triggerAtMillis,
                                PendingIntent operation) {
        schedule(alarmManager, type, triggerAtMillis, operation);
    }

    public static void scheduleExact(AlarmManager alarmManager, int type, long triggerAtMillis,
                                     PendingIntent operation) {
        schedule(alarmManager, type, triggerAtMillis, operation);
    }

    public static void scheduleAt(AlarmManager alarmManager, int type, long triggerAtMillis,
                                  PendingIntent operation) {
        schedule(alarmManager, type, triggerAtMillis, operation);
    }

    public static void scheduleRtcWakeup(AlarmManager alarmManager, int type, long triggerAtMillis,
                                         PendingIntent operation) {
        schedule(alarmManager, type, triggerAtMillis, operation);
    }

    /** The intent that opens the clock app's list of alarms. */
    public static Intent getDefaultClockIntent(Context context) {
        return new Intent(AlarmClock.ACTION_SHOW_ALARMS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getIntent(Context context) {
        return getDefaultClockIntent(context);
    }
}
