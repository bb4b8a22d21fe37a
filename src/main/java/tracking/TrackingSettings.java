/*
 * The static setTrigger and clearTrigger work without an instance and share one PendingIntent. The
 * alarm's broadcast is received only by an instance between onStart and onStop, which then asks
 * the base trigger for a location update.
 */
package tracking;

import app.device2.CatcherManager;
import app.device2.Logger2;
import app.util.AlarmScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

/**
 * The get-off-station trigger: the get-off-station catchers set an alarm at the time they expect
 * the user to leave the train (setTrigger) or clear it (clearTrigger); when it goes off, a
 * location measurement is requested.
 */
public class TrackingSettings extends LocationTrigger {
    private static final String TAG = "TrackingSettings";

    /**
     * The action is also the receiver's filter, so it has to match in createIntent and in onStart.
     */
    private static final String ACTION_TRIGGER = "jp.co.welrirel.android.environment.catcher.location.getoffstation.TRIGGER_ACTION";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "get off station time");
            requestUpdate(1);
        }
    };

    public TrackingSettings(Context context, TriggerCallback callback, CatcherManager catcher, int triggerId) {
        super(context, callback, catcher, triggerId);
    }

    /**
     * Each call builds an equal PendingIntent, with the same action, package and request code 0.
     * Because of that, a second setTrigger replaces the earlier alarm and clearTrigger cancels
     * whichever alarm is set. setPackage keeps the broadcast inside the app, which fits the
     * not-exported receiver.
     */
    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(ACTION_TRIGGER);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setTrigger(Context context, long timestamp) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes timestamp as wall-clock epoch milliseconds and wakes the device when it
        // fires.
        AlarmScheduler.setExact(alarmManager, AlarmManager.RTC_WAKEUP, timestamp, createIntent(context));
    }

    public static void clearTrigger(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createIntent(context));
    }

    @Override
    public void onStart() {
        getContext().registerReceiver(receiver, new IntentFilter(ACTION_TRIGGER), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // onStop should follow onStart.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Not used
    }
}
