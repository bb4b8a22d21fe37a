/*
 * While the in-office flag is set and a car or train ride is reported, requests a location update
 * with argument 3 up to five times, five minutes apart, using exact wakeup alarms that broadcast
 * to a receiver private to the app. inOffice comes from the store on start and then from indexed
 * flag 2. A non-null alarmIntent means a repeat cycle is running, and repeatCount counts the
 * updates fired in it. Leaving the office or any other vehicle action cancels the cycle. onStart
 * registers the receiver the alarms reach, and onStop unregisters it.
 */
package app.location.trigger;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.VehicleActionListener;

import app.util.AlarmScheduler;

import app.device2.Logger2;
import app.device2.CatcherManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

public class OfficeInOutTrigger extends LocationTrigger implements VehicleActionListener, IndexedFlagListener {
    private static final String TAG = "OfficeInOutTrigger";

    private static final String ACTION_REPEAT_START = "jp.co.welrirel.android.environment.catcher.location.officeInOut.REPEAT_RECEIVER_ACTION";
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long DELAY_MS = 5 * 60 * 1000L;
    private static final int NUM_REPEATS = 5;

    private final Handler handler = new Handler();
    private PendingIntent alarmIntent;
    private int repeatCount;
    private boolean inOffice = false;

    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "receive " + (repeatCount + 1) + " / " + NUM_REPEATS);
            requestUpdate(3);
            // The count is taken after the update, so counts 1 to 4 schedule another alarm and
            // count 5 ends the cycle: five updates, at 5, 10, 15, 20 and 25 minutes after
            // startTrigger.
            repeatCount++;
            if (repeatCount < NUM_REPEATS) {
                scheduleNextRepeat();
            } else {
                stopTrigger();
            }
        }
    };

    public OfficeInOutTrigger(Context context, TriggerCallback callback, CatcherManager catcher, int flags) {
        super(context, callback, catcher, flags);
    }

    private void stopTrigger() {
        if (alarmIntent != null) {
            Logger2.debug(TAG, "stop trigger!");
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            // Clearing the intent also turns scheduleNextRepeat into a no-op until the next
            // startTrigger.
            alarmIntent = null;
        }
    }

    private void scheduleNextRepeat() {
        if (alarmIntent == null || repeatCount >= NUM_REPEATS) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        AlarmScheduler.setExact(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DELAY_MS, alarmIntent);
    }

    private void startTrigger() {
        // Cancel first, so that a new ride restarts the cycle at zero instead of leaving an older
        // alarm pending.
        stopTrigger();
        Logger2.debug(TAG, "start trigger!");
        repeatCount = 0;
        Intent intent = new Intent(ACTION_REPEAT_START);
        // The explicit package plus request code 0 gives the same PendingIntent identity each
        // time, so the cancel in stopTrigger matches it.
        intent.setPackage(getContext().getPackageName());
        alarmIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        scheduleNextRepeat();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Not used
    }

    @Override
    public void onStart() {
        getStore().unregisterAllPersistent(this, handler);
        inOffice = getStore().getBoolean("StatusKeyInOffice", false);

        IntentFilter filter = new IntentFilter(ACTION_REPEAT_START);
        getContext().registerReceiver(repeatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        if (!inOffice) {
            getStore().stopCatcher("Vehicle", this);
        }
    }

    @Override
    public void onStop() {
        stopTrigger();
        getContext().unregisterReceiver(repeatReceiver);
        getStore().stopAllCatchers(this);
    }

    @Override
    public void onIndexedFlag(int flags, boolean active) {
        // Only flag value 2 updates the in-office state; any other flag is ignored.
        if (flags != 2) {
            return;
        }
        inOffice = active;
        if (active) {
            getStore().unregisterCatcherPersistent("Vehicle", this, handler);
        } else {
            stopTrigger();
            getStore().stopCatcher("Vehicle", this);
        }
    }

    @Override
    public void onVehicleAction(VehicleAction action, Location location, long time, int function, String message) {
        if (!inOffice) {
            stopTrigger();
            return;
        }
        if (action != VehicleAction.RIDE_CAR && action != VehicleAction.RIDE_TRAIN) {
            stopTrigger();
            return;
        }
        startTrigger();
    }
}
