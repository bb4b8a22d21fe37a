/*
 * Guides the user back to a parked car. Getting off a car saves a ParkingSnapshot of the place and
 * time, published under "ParkingNavigationDataKey", and starts a ParkingNavigator from that spot.
 * Getting off a train resumes from an existing snapshot. Other vehicle actions stop navigation,
 * and any action near home also clears the snapshot. While navigating, location fixes update the
 * navigator, publish distances and set priority from its state. The setPriority override forces
 * INVISIBLE whenever no navigator exists or its state is FAR. Travel of 2 km, or a 30-minute
 * alarm, calls restartTracking, which can lift priority to MIDDLE until a message drops it to
 * BACKGROUND.
 */
package jp.co.welrirel.android.emopar.planner.parking;

import app.db.HomesDao;
import app.db.LocationDb;
import app.environment.listener.TimedLocationListener;
import app.environment.listener.VehicleActionListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.navigation.ParkingNavigator;
import app.util.DebugLog;
import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.VehicleAction;

public class ParkingNavigationPlanner extends AbstractSpeechAgent implements VehicleActionListener {
    private ParkingLocationListener locationListener;
    private ParkingAlarmReceiver alarmReceiver;
    /**
     * Null when no parked spot is known; startNavigation needs it to be non-null.
     */
    private ParkingSnapshot navigationState;
    /**
     * Non-null exactly while navigation is running; stopNavigation and setPriority test it.
     */
    private ParkingNavigator navigator;
    /**
     * Metres travelled since the last restart, summed while priority is below MIDDLE.
     */
    private float distanceMeters;
    private Location lastLocation;
    /**
     * MIDDLE, the level restartTracking raises to and onMessage lowers back to BACKGROUND.
     */
    private final SpeechPriority basePriority = SpeechPriority.MIDDLE;
    private Handler handler;

    // Restarts tracking once 2 km have been travelled
    private void accumulateDistance(Location location) {
        // The first fix only sets lastLocation; distance is added from the second fix on.
        if (this.lastLocation != null) {
            float[] result = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), result);
            // result[0] is the distance in metres. Example: 1950 m plus an 80 m step gives 2030,
            // which reaches 2000 and restarts tracking.
            this.distanceMeters += result[0];
        }
        if (this.distanceMeters >= 2000.0f) {
            restartTracking();
        }
        // Runs after restartTracking has nulled lastLocation, so the next leg is measured from
        // this fix.
        this.lastLocation = location;
    }

    private void clearState() {
        this.navigationState = null;
        // Publishes null so readers of the key see no parked spot.
        AppPreferences.getInstance().setData("ParkingNavigationDataKey", this.navigationState);
    }

    private void resetDistance() {
        this.lastLocation = null;
        this.distanceMeters = 0.0f;
    }

    /**
     * A null location publishes null and leaves no snapshot, so later navigation cannot start.
     */
    private void saveState(Location location, long timestamp) {
        if (location != null) {
            this.navigationState = new ParkingSnapshot();
            this.navigationState.setLocationAndTime(location, timestamp);
        } else {
            this.navigationState = null;
        }
        AppPreferences.getInstance().setData("ParkingNavigationDataKey", this.navigationState);
    }

    private void startNavigation(Location location) {
        // Does nothing without a snapshot, while already navigating or without a location; a train
        // get-off with no saved car spot starts nothing.
        if (this.navigationState == null || this.navigator != null || location == null) {
            return;
        }
        this.navigator = new ParkingNavigator(this.navigationState.getLocation(), location);
        getDispatcher().registerListener(this.locationListener, this.handler);
        this.alarmReceiver.scheduleAlarm();
        this.lastLocation = location;
        // Goes through the override, so it becomes INVISIBLE if the new navigator is already FAR.
        setPriority(SpeechPriority.BACKGROUND);
    }

    /**
     * Keeps the snapshot; only clearState drops it, so a later GETOFF_TRAIN can resume from the
     * same spot.
     */
    private void stopNavigation() {
        if (this.navigator == null) {
            return;
        }
        getDispatcher().unregisterListener(this.locationListener);
        this.alarmReceiver.cancelAlarm();
        this.distanceMeters = 0.0f;
        this.navigator = null;
        setPriority(SpeechPriority.INVISIBLE);
    }

    private void restartTracking() {
        resetDistance();
        this.alarmReceiver.scheduleAlarm();
        // MIDDLE is requested only when a last location is stored, and the override can still turn
        // it into INVISIBLE.
        if (LocationDb.getLastLocation(getAppContext()) != null) {
            setPriority(this.basePriority);
        }
    }

    @Override
    public void setPriority(SpeechPriority priority) {
        // Any request becomes INVISIBLE with no navigator or while FAR; HIGH is sent with value
        // 25.
        if (this.navigator == null || this.navigator.getState() == ParkingNavigator.State.FAR) {
            DebugLog.debugLog("ParkingNavigation", "priority change INVISIBLE");
            super.setPriority(SpeechPriority.INVISIBLE);
        } else {
            DebugLog.debugLog("ParkingNavigation", "priority change " + priority);
            if (priority == SpeechPriority.HIGH) {
                super.setPriorityWithValue(priority, 25);
            } else {
                super.setPriority(priority);
            }
        }
    }

    @Override
    public String getAgentName() {
        return "ParkingNavigation";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is made on the calling thread and shared by both listener registrations.
        this.handler = new Handler();
        getDispatcher().registerListener(this, this.handler);
        // The location listener is only created here; it is registered when navigation starts.
        this.locationListener = new ParkingLocationListener();
        this.alarmReceiver = new ParkingAlarmReceiver();
        this.alarmReceiver.register();
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this.locationListener);
        getDispatcher().unregisterListener(this);
        this.alarmReceiver.cancelAlarm();
        this.alarmReceiver.unregister();
        super.onReset();
    }

    @Override
    public void onVehicleAction(VehicleAction action, Location location, long timestamp, int speed, String wifiSsid) {
        DebugLog.debugLog("ParkingNavigation", "onChangeVehicleData(" + action + ")");
        // The home check runs before the action switch, so every action near home stops navigation
        // and clears the snapshot.
        if (HomesDao.isWithinHomeOrSpeakableRange(getAppContext(), location, 100, 250)) {
            DebugLog.debugLog("ParkingNavigation", "return home. stop navigation.");
            stopNavigation();
            clearState();
            return;
        }
        switch (action) {
            case GETOFF_CAR:
                saveState(location, timestamp);
                startNavigation(location);
                return;
            case GETOFF_TRAIN:
                startNavigation(location);
                return;
            // Any other action stops navigation but keeps the snapshot.
            default:
                stopNavigation();
                return;
        }
    }

    @Override
    public void onMessage(OutputType output) {
        super.onMessage(output);
        // Once the MIDDLE prompt has been delivered, the agent falls back to BACKGROUND.
        if (getPriority() == this.basePriority) {
            setPriority(SpeechPriority.BACKGROUND);
        }
    }

    private class ParkingLocationListener implements TimedLocationListener {
        @Override
        public void onTimedLocation(Location location, long effectiveTime) {
            if (ParkingNavigationPlanner.this.navigator == null) {
                return;
            }
            // A fix worse than 150 m hides the agent but keeps navigation running for the next
            // fix.
            if (location == null || location.getAccuracy() > 150.0f) {
                DebugLog.debugLog("ParkingNavigation", "onLocationChange() bad location");
                ParkingNavigationPlanner.this.setPriority(SpeechPriority.INVISIBLE);
                return;
            }
            if (HomesDao.isWithinHomeOrSpeakableRange(getAppContext(), location, 100, 250)) {
                DebugLog.debugLog("ParkingNavigation", "onLocationChange() return home");
                ParkingNavigationPlanner.this.stopNavigation();
                ParkingNavigationPlanner.this.clearState();
                return;
            }
            ParkingNavigationPlanner.this.navigator.update(location);
            // The navigator's distances are stored in the snapshot and published with it.
            ParkingNavigationPlanner.this.navigationState.setDistances(ParkingNavigationPlanner.this.navigator.getDistances());
            AppPreferences.getInstance().setData("ParkingNavigationDataKey", ParkingNavigationPlanner.this.navigationState);
            switch (ParkingNavigationPlanner.this.navigator.getState()) {
                case RETURNING:
                    DebugLog.debugLog("ParkingNavigation", "onLocationChange() return");
                    ParkingNavigationPlanner.this.setPriority(SpeechPriority.HIGH);
                    break;
                case FAR:
                    DebugLog.debugLog("ParkingNavigation", "onLocationChange() far");
                    ParkingNavigationPlanner.this.setPriority(SpeechPriority.INVISIBLE);
                    break;
                default:
                    DebugLog.debugLog("ParkingNavigation", "onLocationChange() other");
                    ParkingNavigationPlanner.this.setPriority(SpeechPriority.BACKGROUND);
                    break;
            }
            // Distance builds up only while the priority value is below MIDDLE's; after
            // restartTracking lifts it to MIDDLE, summing pauses until onMessage lowers it.
            if (ParkingNavigationPlanner.this.getPriority().getValue() < SpeechPriority.MIDDLE.getValue()) {
                ParkingNavigationPlanner.this.accumulateDistance(location);
            }
        }
    }

    /**
     * A single 30-minute one-shot alarm. pendingIntent is null before the first schedule; a
     * received alarm restarts the tracking, which sets the next one.
     */
    private class ParkingAlarmReceiver extends BroadcastReceiver {
        private AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        private PendingIntent pendingIntent = null;

        public void cancelAlarm() {
            if (this.pendingIntent == null) {
                return;
            }
            this.alarmManager.cancel(this.pendingIntent);
        }

        public void register() {
            getAppContext().registerReceiver(this,
                    new IntentFilter("intent.action.gripsupporter.parkingNavigation.alarm"),
                    Context.RECEIVER_EXPORTED);
        }

        public void scheduleAlarm() {
            cancelAlarm();
            // Request code 0 with the same action targets the same alarm each time.
            this.pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0,
                    new Intent("intent.action.gripsupporter.parkingNavigation.alarm"),
                    PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME ignores wall-clock changes and does not wake the device.
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(30L),
                    this.pendingIntent);
        }

        public void unregister() {
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no scheduled alarm is ignored; otherwise the marker is cleared and
            // restartTracking arms the next 30 minutes.
            if (this.pendingIntent != null) {
                this.pendingIntent = null;
                ParkingNavigationPlanner.this.restartTracking();
            }
        }
    }
}
