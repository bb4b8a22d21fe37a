/*
 * Raises an "ActiveTrigger" event about every five minutes while the catcher counts as charging,
 * using a one-shot wakeup alarm that re-arms itself after each broadcast. The charging state comes
 * from three places: the dock check at start, the battery status and power connect/disconnect
 * broadcasts when the debug preference is set, and onFlagChanged. onCatcherStart must run before
 * scheduling does anything, because scheduleAlarm returns early while alarmManager is null.
 * onCatcherStop cancels the alarm, unregisters the receiver and resets state, while onStart and
 * onStop only pause and resume the alarm.
 */
package jp.co.welrirel.android.environment.catcher.activetrigger;

import app.db.SharedDataStore;

import app.environment.listener.FlagListener;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.format.DateFormat;

import dock.DockAvailability;

import java.util.concurrent.TimeUnit;

import app.environment.listener.StartStopListener;

import audio.AudioModeChecker;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * Periodically dispatches the ActiveTrigger event while active.
 */
public class ActiveTriggerCatcher extends AbstractCatcher implements StartStopListener, FlagListener {

    private static final String TAG = "ActiveTriggerCatcher";
    private static final String ACTIVE_TRIGGER = "jp.co.welrirel.android.environment.activetrigger.PERIODIC";
    /**
     * Default gap between triggers, 5 minutes or 300000 ms; while audio mode is active the delay
     * from AudioModeChecker is used instead.
     */
    private static final long periodMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * When true, battery charging counts as charging: start-up reads the battery status and power
     * broadcasts drive the alarm.
     */
    private static final String PREF_KEY_DEBUG_NO_DOCK_ACTIVE_TRIGGER = "debug_no_dock_active_trigger";

    private AlarmManager alarmManager;
    /**
     * Kept so cancelAlarm can cancel the pending alarm; null means no alarm has been set since the
     * last cancel.
     */
    private PendingIntent pendingIntent;
    /**
     * Decides whether each trigger re-arms the alarm; once false, the chain ends after the next
     * event.
     */
    private boolean charging;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTIVE_TRIGGER:
                    dispatchEvent("ActiveTrigger", null);
                    // AlarmManager.set fires once, so the chain continues only by scheduling again
                    // here.
                    if (charging) {
                        scheduleAlarm();
                    }
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    // Power broadcasts only reach this receiver when the preference is set, since
                    // only then are they added to the filter; the check repeats that condition.
                    if (SharedDataStore.getBoolean(getContext(), PREF_KEY_DEBUG_NO_DOCK_ACTIVE_TRIGGER, false)) {
                        scheduleAlarm();
                        charging = true;
                    }
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    if (SharedDataStore.getBoolean(getContext(), PREF_KEY_DEBUG_NO_DOCK_ACTIVE_TRIGGER, false)) {
                        cancelAlarm();
                        charging = false;
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        // Resumes the chain after onStop only if still charging; before onCatcherStart this does
        // nothing because alarmManager is null.
        if (charging) {
            scheduleAlarm();
        }
    }

    @Override
    public void onStop() {
        cancelAlarm();
    }

    @Override
    protected int onCatcherStart() {
        DebugLog.debugLog(TAG, "onStart");

        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // The dock is checked first; the battery status is read only when not docked and the debug
        // preference is set.
        charging = DockAvailability.isConnected(getContext());
        if (!charging && SharedDataStore.getBoolean(getContext(), PREF_KEY_DEBUG_NO_DOCK_ACTIVE_TRIGGER, false)) {
            // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
            // subscribing. A null result gives status 0, which matches neither charging status, so
            // charging stays false.
            Intent batteryIntent = getContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
            int status = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0;
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTIVE_TRIGGER);
        if (SharedDataStore.getBoolean(getContext(), PREF_KEY_DEBUG_NO_DOCK_ACTIVE_TRIGGER, false)) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        // The receiver is registered before the first alarm is set below, so the first broadcast
        // has a receiver.
        getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        if (charging) {
            scheduleAlarm();
        }

        getSensor().unregisterAll(this, new Handler());
        return 0;
    }

    @Override
    protected int onCatcherStop() {
        DebugLog.debugLog(TAG, "onStop");

        // The alarm is cancelled before alarmManager is cleared, because cancelAlarm does nothing
        // once it is null.
        cancelAlarm();

        getContext().unregisterReceiver(receiver);

        getSensor().stopAllCatchers(this);

        // With alarmManager null, every scheduleAlarm call is a no-op until the next start.
        alarmManager = null;
        charging = false;

        return 0;
    }

    @Override
    public void onFlagChanged(boolean flag) {
        if (flag) {
            scheduleAlarm();
        } else {
            cancelAlarm();
        }
        // The flag starts or cancels the alarm at once and becomes the charging state that later
        // triggers and onStart check.
        charging = flag;
    }

    /**
     * Schedules the next ACTIVE_TRIGGER broadcast.
     */
    private void scheduleAlarm() {
        if (alarmManager == null) {
            return;
        }
        long triggerTime;
        if (AudioModeChecker.isActive(getContext())) {
            // Wall-clock time used with RTC_WAKEUP; for example, at 12:00:00 with audio inactive
            // the next trigger is at 12:05:00.
            triggerTime = System.currentTimeMillis() + AudioModeChecker.getDelayMillis();
        } else {
            triggerTime = System.currentTimeMillis() + periodMillis;
        }
        DebugLog.debugLog(TAG, "Set next alarm :" + DateFormat.format("yyyy/MM/dd kk:mm:ss", triggerTime));

        Intent intent = new Intent(ACTIVE_TRIGGER);
        // Request code 0 and the same action each time give a matching PendingIntent, so setting
        // it again replaces a pending alarm instead of adding a second one.
        pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    private void cancelAlarm() {
        if (pendingIntent == null || alarmManager == null) {
            return;
        }
        DebugLog.debugLog(TAG, "Cancel alarm");
        alarmManager.cancel(pendingIntent);
        pendingIntent = null;
    }
}
