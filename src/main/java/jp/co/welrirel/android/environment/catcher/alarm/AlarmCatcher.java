/*
 * Turns clock-alarm broadcasts into "Alarm" events. One receiver takes exported broadcasts and,
 * when the alert-broadcast permission is granted, also in-process broadcasts through
 * LocalBroadcastManager alongside GmsAlarmReceiver. The app's own stop action yields an event with
 * an empty bundle, and only for stop type 0. Alert actions carry ALARM_KEY_TRIGGER 0 and all other
 * actions carry 1, and stops in the morning are also recorded as a habit.
 */
package jp.co.welrirel.android.environment.catcher.alarm;

import app.citycode.HabitExplorer;

import app.device2.BuildCheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.habit.HabitRecorder;

import java.util.Arrays;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.content.ContextCompat;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * Get Intent of Alarm stop.
 *
 */
public class AlarmCatcher extends AbstractCatcher {

    /**
     * Non-null only while the local registration is active; onCatcherStop uses it to decide
     * whether to unregister from LocalBroadcastManager.
     */
    private GmsAlarmReceiver gmsReceiver = null;

    private IntentFilter createFilter(String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    private LocalBroadcastManager getReceiverRegistry() {
        return LocalBroadcastManager.getInstance(getContext());
    }

    public static String getCatcherName() {
        return "Alarm";
    }

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The app's own stop broadcast returns early here. A missing type extra reads as -1
            // and, like any type other than 0, sends no event.
            if ("jp.co.welrirel.android.timerApps.alarm.ALARM_STOP".equals(action)) {
                int type = intent.getIntExtra("jp.co.welrirel.android.timerApps.alarm.ALARM_STOP_TYPE", -1);
                if (type == 0) {
                    logAlarmStop();
                    dispatchEvent(getCatcherName(), new Bundle());
                }
                return;
            }
            Bundle args = new Bundle();
            List<String> alertActions = Arrays.asList(
                    "com.android.deskclock.ALARM_ALERT",
                    "com.google.android.deskclock.action.ALARM_ALERT");
            // Alert actions mark ringing with trigger 0. Anything else reaching this receiver,
            // such as the done actions, counts as a stop with trigger 1 and is logged.
            if (alertActions.contains(action)) {
                args.putInt("ALARM_KEY_TRIGGER", 0);
            } else {
                logAlarmStop();
                args.putInt("ALARM_KEY_TRIGGER", 1);
            }
            dispatchEvent(getCatcherName(), args);
        }
    };

    private void logAlarmStop() {
        long now = System.currentTimeMillis();
        // Only stops that HabitExplorer.isMorning accepts for the current time are recorded.
        if (HabitExplorer.isMorning(now)) {
            HabitRecorder recorder = new HabitRecorder(getContext());
            recorder.recordHabit(8, now, "alarm_stop", 0);
        }
    }

    @Override
    protected int onCatcherStart() {

        // Register alarm broadcasts
        List<String> disabledActions = Arrays.asList(
                "jp.co.welrirel.android.rb.alarm.ALARM_DONE");
        List<String> actions = Arrays.asList(
                "com.android.deskclock.ALARM_ALERT",
                "com.android.deskclock.ALARM_DONE");
        // BuildCheck.isDisabled picks one action set: either the app's own done action or the
        // clock's alert and done actions, never both.
        String[] filterActions = BuildCheck.isDisabled()
                ? disabledActions.toArray(new String[disabledActions.size()])
                : actions.toArray(new String[actions.size()]);
        // Registered on the application context and exported. onCatcherStop must unregister from
        // the same application context.
        getContext().getApplicationContext().registerReceiver(alarmReceiver,
                createFilter(filterActions),
                Context.RECEIVER_EXPORTED);

        // Registers the global alarm receiver.
        Boolean hasPermission = ContextCompat.checkSelfPermission(getContext(),
                "com.google.android.deskclock.permission.RECEIVE_ALERT_BROADCASTS")
                == PackageManager.PERMISSION_GRANTED;
        // The null check keeps a repeated start from registering the local receiver and
        // GmsAlarmReceiver a second time.
        if (hasPermission && gmsReceiver == null) {
            gmsReceiver = new GmsAlarmReceiver();
            gmsReceiver.register(getContext());
            // Register local events
            List<String> localActions = Arrays.asList(
                    "com.google.android.deskclock.action.ALARM_ALERT",
                    "com.google.android.deskclock.action.ALARM_DONE");
            getReceiverRegistry().registerReceiver(alarmReceiver,
                    createFilter(localActions.toArray(new String[localActions.size()])));
        }
        return super.onCatcherStart();
    }

    @Override
    protected int onCatcherStop() {
        if (gmsReceiver != null) {
            // The local registration is removed only if it was made, as gmsReceiver records.
            getReceiverRegistry().unregisterReceiver(alarmReceiver);
            gmsReceiver.unregister(getContext());
            gmsReceiver = null;
        }
        getContext().getApplicationContext().unregisterReceiver(alarmReceiver);
        return super.onCatcherStop();
    }
}
