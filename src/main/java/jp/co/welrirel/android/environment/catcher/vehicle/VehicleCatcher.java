/*
 * Turns sensor-hub transport readings and location fixes into vehicle events. Each type-0 hub
 * reading is queued in a VehicleTracker and reported at once as a BundleType 1 event. Each
 * location fix drains the tracker's queue, merges the two result lists and dispatches one
 * BundleType 2 event per ride or get-off action, carrying lastVehicleType from one fix to the
 * next. While the tracker reports riding, an alarm broadcast five minutes later produces a "Retry"
 * event. Readings and fixes are dropped until onCatcherStart creates the tracker, and again after
 * onCatcherStop sets it to null.
 */
package jp.co.welrirel.android.environment.catcher.vehicle;

import app.db.LocationHelper;
import app.db.VehicleTypeStore;

import app.environment.listener.LocationListener2;
import app.environment.listener.TimedLocationListener;

import app.util.EventLogger;

import app.device2.Logger2;
import app.device2.VellaNixPowerManager;

import devicestate.LocationModeMonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;

import vehicle.VehicleTracker;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;
import jp.co.welrirel.android.environment.db.data.VehicleData.VehicleType;

/**
 * Catches changes in vehicle (train, car, etc).
 */
public class VehicleCatcher extends AbstractCatcher implements TimedLocationListener,
        LocationListener2, VellaNixCallback, LocationModeMonitor.ModeListener {

    /**
     * Tracks whether the hub listener is registered, so repeated non-zero mode changes register it
     * only once.
     */
    private boolean vellaNixRegistered = false;

    private Handler handler;

    private LocationModeMonitor vellaNix;
    private VehicleTracker tracker;

    /**
     * Fetched on the first fix taken while riding. Once it is non-null, stop and later fixes also
     * cancel the alarm and unregister the receiver.
     */
    private AlarmManager alarmManager;
    private BroadcastReceiver retryReceiver;
    /**
     * Kept across fixes and null until the first type is seen, so a first WALK or STOP gives no
     * action.
     */
    private VehicleType lastVehicleType = null;

    private static final String RETRY_LOCATION_ACTION = "ACTION_RETRY_LOCATION";
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final long LOCATION_RETRY_INTERVAL = 5 * 60 * 1000;

    public static String getName() {
        return "Vehicle";
    }

    /**
     * Builds an equal PendingIntent on each call (same action, package and request code 0), which
     * lets cancel match the alarm set earlier.
     */
    private PendingIntent createRetryIntent() {
        Intent intent = new Intent(RETRY_LOCATION_ACTION);
        intent.setPackage(getContext().getPackageName());
        return PendingIntent.getBroadcast(getContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * TRAIN, CAR and RIDE give boarding actions whatever came before. WALK or STOP give an action
     * only after TRAIN, CAR or ERROR. For example, prev TRAIN and current WALK give GETOFF_TRAIN,
     * while prev WALK and current STOP give null, as does any current type without a case.
     */
    private VehicleAction resolveAction(VehicleType prev, VehicleType current) {
        if (current == null) {
            return null;
        }
        VehicleAction action = null;
        switch (current) {
            case TRAIN:
                action = VehicleAction.RIDE_TRAIN;
                break;
            case CAR:
                action = VehicleAction.RIDE_CAR;
                break;
            case RIDE:
                action = VehicleAction.RIDE;
                break;
            case WALK:
                /* FALL-THROUGH */
            case STOP:
                if (prev == null) {
                    return null;
                }
                switch (prev) {
                    case TRAIN:
                        action = VehicleAction.GETOFF_TRAIN;
                        break;
                    case CAR:
                        action = VehicleAction.GETOFF_CAR;
                        break;
                    case ERROR:
                        action = VehicleAction.ERROR;
                        break;
                    default:
                        break;
                }
                break;
        }

        return action;
    }

    @Override
    public void onTimedLocation(Location location, long provider) {
        // do nothing
    }

    /**
     * Reports the detected vehicle type.
     *
     * @param type vehicle type.
     */
    private void reportVehicleType(VehicleType type) {

        final int triggerType = 4;
        String vehicleType = type.toString();

        sendVehicleEvent(triggerType, vehicleType);
    }

    /**
     * BundleType 1 separates these immediate reports from the BundleType 2 results built in
     * onLocation.
     */
    private void sendVehicleEvent(int triggerType, String vehicleType) {
        Bundle bundle = new Bundle();
        bundle.putInt("BundleType", 1);
        bundle.putInt("TriggerType", triggerType);
        bundle.putString("VehicleType", vehicleType);

        // dispatch event to consumer
        dispatchEvent(getName(), bundle);
        // Runs after every dispatch here, including the retry broadcast path.
        getSensor().unregisterAll(this, handler);
    }

    @Override
    public void onVellaNixChanged(VellaNixReading vellaNixReading) {
        if (vellaNixReading == null || tracker == null) {
            return;
        }
        switch (vellaNixReading.getType()) {
            case 0:
                // Stays 50 unless the reading has an accuracy array and its value is 3 or 4. For
                // example, value 4 with accuracies {80, 60} gives 60.
                int accuracy = 50;
                if (vellaNixReading.getAccuracy() != null) {
                    if (vellaNixReading.getValue() == 3) {
                        accuracy = vellaNixReading.getAccuracy()[0];
                    } else if (vellaNixReading.getValue() == 4) {
                        accuracy = vellaNixReading.getAccuracy()[1];
                    }
                }
                EventLogger.logTransportStatus(vellaNixReading.getValue(), vellaNixReading.getAccuracy());
                VehicleType vehicleType = VehicleType.parseType(vellaNixReading.getValue());
                tracker.addVehicle(vehicleType, accuracy, System.currentTimeMillis());
                // Posted to the handler, so the event is dispatched on the handler's thread after
                // the tracker has recorded the reading.
                handler.post(() -> reportVehicleType(vehicleType));
                break;
            default:
                break;
        }
    }

    /**
     * Registers the sensor hub listener.
     */
    private void registerVellaNix() {
        VellaNixPowerManager hub = VellaNixPowerManager.getInstance(getContext());
        if (hub != null) {
            Logger2.debug("VehicleCatcher", "registerVellaNixListener(" + this + ", Status)");
            hub.registerListener(this, 0, 0L, 0L);
        }
    }

    /**
     * Unregisters the sensor hub listener.
     */
    private void unregisterVellaNix() {
        VellaNixPowerManager hub = VellaNixPowerManager.getInstance(getContext());
        if (hub != null) {
            Logger2.debug("VehicleCatcher", "unregisterVellaNixListener(" + this + ", Status)");
            hub.unregisterListener(this, 0);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode 0 drops the hub listener. Any other mode registers it only if it is not already
        // registered.
        if (mode == 0) {
            unregisterVellaNix();
            vellaNixRegistered = false;
        } else {
            if (!vellaNixRegistered) {
                registerVellaNix();
                vellaNixRegistered = true;
            }
        }
    }

    @Override
    public int onCatcherStart() {
        // start vehicle detection.

        handler = new Handler();
        vellaNix = new LocationModeMonitor(getContext(), this);

        // Reacts only to the retry action and turns it into a trigger-type 3 "Retry" event. It is
        // registered only in onLocation, while riding.
        retryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (RETRY_LOCATION_ACTION.equals(intent.getAction())) {
                    sendVehicleEvent(3,
                            "Retry");
                }
            }
        };

        if (!VellaNixPowerManager.isVellaNixAvailable(getContext())) {
            // Returns before super.onCatcherStart, but the handler, monitor and receiver created above
            // already exist.
            return 1;
        }
        super.onCatcherStart();

        // If the stored state is car or train, a STOP with accuracy 100 is queued and processed at
        // once against the last known location, with null result lists, and no event is dispatched
        // here.
        tracker = new VehicleTracker(getContext());
        // record a stop when the stored state is car or train
        if (VehicleTypeStore.checkCarOrTrain(getContext(), true)) {
            tracker.addVehicle(VehicleType.STOP, 100, System.currentTimeMillis());
            tracker.processQueue(LocationHelper.getLastLocation(getContext()), null, null);
        }

        if (vellaNix != null) {
            if (!vellaNix.start()) {
                // Failure here comes after super.onCatcherStart and after the tracker is created.
                return 5;
            }
        }
        // The listener is registered here directly, whatever mode the monitor reports. The flag
        // then keeps onModeChanged from registering it again.
        vellaNixRegistered = true;
        registerVellaNix();
        return 0;
    }

    @Override
    public int onCatcherStop() {
        // stop vehicle detection.
        if (!VellaNixPowerManager.isVellaNixAvailable(getContext())) {
            // Without a sensor hub, stop returns before super.onCatcherStop runs.
            return 1;
        }
        if (vellaNixRegistered) {
            unregisterVellaNix();
        }
        if (vellaNix != null) {
            vellaNix.stop();
        }
        // Runs only if a riding fix created the alarm manager. unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered, and that is ignored.
        if (alarmManager != null) {
            alarmManager.cancel(createRetryIntent());
            try {
                getContext().unregisterReceiver(retryReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // With the tracker cleared, later readings and fixes return early.
        tracker = null;
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int onCommand(String command, Bundle options) {
        return super.onCommand(command, options);
    }

    @Override
    public void onLocation(Location location, long provider) {
        if (tracker == null) {
            return;
        }
        getSensor().stopAllCatchers(this);

        // Any pending retry alarm and receiver are removed before this fix may set new ones, so at
        // most one retry is pending.
        if (alarmManager != null) {
            alarmManager.cancel(createRetryIntent());
            try {
                getContext().unregisterReceiver(retryReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        ArrayList<VehicleData> transportsOnTheGo = new ArrayList<VehicleData>();
        ArrayList<VehicleData> transports = new ArrayList<VehicleData>();

        // Both lists are filled here. transportsOnTheGo is the sequence walked below, and
        // transports holds the records that overwrite part of it.
        tracker.processQueue(location, transportsOnTheGo, transports);
        if (tracker.isRiding()) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            }

            // This ELAPSED_REALTIME alarm fires once and does not wake the device. The receiver
            // runs on the handler and is not exported.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + LOCATION_RETRY_INTERVAL,
                    createRetryIntent());

            getContext().registerReceiver(retryReceiver,
                    new IntentFilter(RETRY_LOCATION_ACTION),
                    (String) null, handler, Context.RECEIVER_NOT_EXPORTED);
        }

        // Finds the last STOP or WALK, walks back to the TRAIN or CAR before it, and starts just
        // after that, writing transports backwards from their end. For example, [CAR, CAR, WALK,
        // STOP] with transports [X, Y]: i stops at 3, reaches CAR at 1 and becomes 2, then Y goes
        // to 2 and X to 1, giving [CAR, X, Y, STOP]. If no STOP or WALK exists, i ends at -1 and
        // nothing is overwritten.
        ArrayList<VehicleData> wrappedList = new ArrayList<VehicleData>(transportsOnTheGo);
        if (!transports.isEmpty()) {
            int i = wrappedList.size() - 1;
            for (; i >= 0; i--) {
                if (transportsOnTheGo.get(i).getVehicleType() == VehicleType.STOP
                        || transportsOnTheGo.get(i).getVehicleType() == VehicleType.WALK) {
                    break;
                }
            }
            for (; i >= 0; i--) {
                if (transportsOnTheGo.get(i).getVehicleType() == VehicleType.TRAIN
                        || transportsOnTheGo.get(i).getVehicleType() == VehicleType.CAR) {
                    i++;
                    break;
                }
            }
            int j = transports.size() - 1;
            // overwrite the list backwards from there with the processed records
            while (i >= 0 && i < wrappedList.size() && j >= 0) {
                wrappedList.set(i--, transports.get(j--));
            }
            // Records that were not written set lastVehicleType. For example, [STOP] with
            // transports [A, B, C] leaves i at -1 and j at 2, so lastVehicleType becomes B's type.
            // When j is 0, nothing changes.
            if (j > 0) {
                lastVehicleType = transports.get(j - 1).getVehicleType();
            }
        }
        for (VehicleData data : wrappedList) {
            VehicleType type = data.getVehicleType();
            VehicleAction action = resolveAction(lastVehicleType, type);
            // Updated on every entry, even when no action results, so each entry is compared with
            // the one just before it.
            lastVehicleType = type;
            if (action == null) {
                continue;
            }
            Bundle bundle = new Bundle();
            // BundleType 2 marks a resolved action, sent with its record and the fix that produced
            // it.
            bundle.putInt("BundleType", 2);
            bundle.putSerializable("ResultVehicleAction", action);
            bundle.putParcelable("ResultVehicleData", data);
            bundle.putParcelable("ResultLocation", location);
            dispatchEvent(getName(), bundle);
        }
    }

    @Override
    public int getCatcherType() {
        return 0;
    }
}
