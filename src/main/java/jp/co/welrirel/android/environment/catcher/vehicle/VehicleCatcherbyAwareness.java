/*
 * Turns Awareness activity fences and location fixes into vehicle ride and get-off events for the
 * rest of the catcher framework. onCatcherStart seeds a VehicleTracker, starts a
 * LocationModeMonitor and registers four activity fences, and onModeChanged later drops or
 * restores them. Each fence broadcast feeds the tracker, reports the raw type, and either asks for
 * a location right away (walk, train) or after a five-minute stop timer. onLocation then runs the
 * tracker's queues, turns each change of vehicle type into a VehicleAction, and dispatches it.
 * While the tracker still reports riding, a five-minute retry alarm asks for another location.
 */
package jp.co.welrirel.android.environment.catcher.vehicle;

import app.db.LocationHelper;
import app.db.VehicleTypeStore;

import app.environment.listener.LocationListener2;
import app.environment.listener.TimedLocationListener;

import app.util.AlarmScheduler;
import app.util.DebugLog;
import app.util.EventLogger;

import app.device2.Logger2;

import devicestate.LocationModeMonitor;

import vehicle.VehicleTracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;
import jp.co.welrirel.android.environment.db.data.VehicleData.VehicleType;

/**
 * A catcher that determines vehicle states from Awareness activity fences and locations.
 */
public class VehicleCatcherbyAwareness extends AbstractCatcher implements TimedLocationListener, LocationListener2, LocationModeMonitor.ModeListener{
    private static final String TAG = "VehicleCatcherbyAwareness";

    /**
     * Fixed label for this catcher; every event this class dispatches also uses "Vehicle" as its
     * name.
     */
    public static String getTypeName() {
        return "Vehicle";
    }


    private static final String BUNDLE_TYPE = "BundleType";
    protected static final String BUNDLE_VEHICLE_DATA = "ResultVehicleData";
    protected static final String BUNDLE_VEHICLE_LOCATION = "ResultLocation";
    protected static final String BUNDLE_VEHICLE_ACTION   = "ResultVehicleAction";

    /**
     * Certainty given to every fence-derived sample, against the 100 used for the startup STOP
     * seed.
     */
    private static final int TRAIN_CERTAINTY = 50;
    /**
     * Five minutes in milliseconds, used for the riding retry alarm set in onLocation.
     */
    private static final long RETRY_INTERVAL = 5 * 60 * 1000;
    private static final String RETRY_ACTION = "ACTION_RETRY_LOCATION";

    /**
     * Null before onCatcherStart and after onCatcherStop; onLocation uses that null to ignore
     * fixes outside the running period.
     */
    private VehicleTracker vehicleStateTracker = null;
    private Handler mainHandler;
    private FenceClient fenceClient;
    private LocationModeMonitor awarenessHelper;

    private AlarmManager alarmManager;
    private PendingIntent stopTimerIntent;
    private BroadcastReceiver retryReceiver;
    private boolean fencesActive = false;
    private VehicleType lastVehicleType = null;

    private Handler timerHandler;
    /**
     * Started once in onCatcherStart and quit in onCatcherStop; its looper runs timerHandler, so
     * stop-timer triggers run off the main thread.
     */
    HandlerThread awarenessThread = new HandlerThread("awareness_thread");

    /**
     * True from the first STOP fence until the stop timer fires or a WALK or TRAIN fence cancels
     * it, so repeated STOP fences schedule only one alarm.
     */
    private final AtomicBoolean delayedUpdatePending = new AtomicBoolean(false);

    /**
     * Each call builds an equal PendingIntent (same action, same request code 0), which lets a
     * later cancel match the alarm an earlier call set.
     */
    private PendingIntent createRetryIntent() {
        Intent retryIntent = new Intent(RETRY_ACTION);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getContext(), 0, retryIntent,
                        PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }



    /**
     * The "BundleType" literal is the same key as BUNDLE_TYPE; callers pass trigger type 3 with
     * "Retry" or a vehicle type name as the reason.
     */
    private void notifyTrigger(int type, String indent){
        Bundle bundle = new Bundle();
        bundle.putInt("BundleType", JOBTYPE_LOCATIONREGIST);
        bundle.putInt("TriggerType", type);
        bundle.putString("VehicleType", indent);
        dispatchEvent("Vehicle", bundle);

        // Ask the sensor for a new location.
        getSensor().unregisterAll(this, mainHandler);
    }

    private static final int JOBTYPE_LOCATIONREGIST = 1;
    /**
     * Reports the raw fence-derived type at once, before any location is known, under job type
     * JOBTYPE_ACTION.
     */
    private void notifyVehicleType(VehicleType vehicleType) {
        final Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, JOBTYPE_ACTION);
        bundle.putString("VehicleType", vehicleType.toString());
        dispatchEvent("Vehicle", bundle);
    }
    private static final int JOBTYPE_RESULT = 2;
    private static final int JOBTYPE_ACTION = 3;

    /**
     * Does nothing while fenceClient is set, so calls from onCatcherStart and onModeChanged can
     * overlap without registering twice.
     */
    private void startFenceTrigger() {
        if(fenceClient != null) {
            return;
        }
        Logger2.debug(TAG, "startAwarenessFenceTrigger");
        fenceClient = Awareness.getFenceClient(getContext());
        AwarenessFence onFootFence =
                DetectedActivityFence.during(DetectedActivityFence.ON_FOOT);
        AwarenessFence inVehicleFence =
                DetectedActivityFence.starting(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence duringVehicleFence =
                DetectedActivityFence.during(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence stillFence =
                DetectedActivityFence.during(DetectedActivityFence.STILL);

        // Awareness writes the fence state into the broadcast, so from Android 12 the
        // PendingIntent must be mutable; from Android 14 a mutable implicit intent also needs
        // FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT.
        int versionFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ?
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                                PendingIntent.FLAG_UPDATE_CURRENT;
        // All four fences share this one PendingIntent; fenceReceiver tells them apart by the
        // fence key in the extracted FenceState.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), -727649250,
                new Intent("ACTION_AWARENESSFENCE_TRIGGER"),versionFlags);
        fenceClient.updateFences(new FenceUpdateRequest.Builder()
                .addFence("DURING_ON_FOOT", onFootFence, pendingIntent)
                .addFence("START_VEHICLE", inVehicleFence, pendingIntent)
                .addFence("DURING_VEHICLE", duringVehicleFence, pendingIntent)
                .addFence("DURING_STILL", stillFence, pendingIntent)
                .build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger2.debug(TAG, "update success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger2.error(TAG, "update failure");
                        e.printStackTrace();
                    }
                });

        // The stop-timer alarm broadcasts to this same receiver, so both actions are registered
        // together and unregistered together in stopFenceTrigger.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_AWARENESSFENCE_TRIGGER");
        filter.addAction("ACTION_AWARENESSFENCE_STOP_TIMER");
        getContext().registerReceiver(fenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Removes the fences by the same four keys used in startFenceTrigger; clearing fenceClient
     * lets a later startFenceTrigger register again.
     */
    private void stopFenceTrigger() {
        if(fenceClient ==null) {
            return;
        }
        Logger2.debug(TAG, "stopAwarenessFenceTrigger");
        fenceClient.updateFences(new FenceUpdateRequest.Builder()
                .removeFence("DURING_ON_FOOT")
                .removeFence("START_VEHICLE")
                .removeFence("DURING_VEHICLE")
                .removeFence("DURING_STILL")
                .build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger2.debug(TAG, "update success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger2.error(TAG, "update failure");
                        e.printStackTrace();
                    }
                });

        getContext().unregisterReceiver(fenceReceiver);
        fenceClient=null;
    }

    /**
     * Maps a change from oldst to newst onto an action; for example CAR then WALK gives
     * GETOFF_CAR, and WALK then STOP gives null. Riding types map from newst alone, while WALK or
     * STOP yield an action only when a CAR, TRAIN or ERROR state came before.
     */
    private VehicleAction toVehicleAction(VehicleType oldst, VehicleType newst) {
        if(null == newst) {
            return null;
        }
        VehicleAction vehicleAction = null;
        switch(newst) {
            case WALK:
            case STOP:
                // With no earlier state there is nothing to get off, so the first WALK or STOP
                // gives no action.
                if(null == oldst) {
                    return null;
                }
                switch(oldst) {
                    case CAR:
                        vehicleAction = VehicleAction.GETOFF_CAR;
                        break;
                    case TRAIN:
                        vehicleAction = VehicleAction.GETOFF_TRAIN;
                        break;
                    case ERROR:
                        vehicleAction = VehicleAction.ERROR;
                        break;
                    default:
                        break;
                }
                break;
            case RIDE:
                vehicleAction = VehicleAction.RIDE;
                break;
            case CAR:
                vehicleAction = VehicleAction.RIDE_CAR;
                break;
            case TRAIN:
                vehicleAction = VehicleAction.RIDE_TRAIN;
                break;
            default:
                break;
        }
        return vehicleAction;
    }


    /**
     * Called with each location fix; it cancels any pending retry, lets the tracker classify the
     * fix, and dispatches one JOBTYPE_RESULT event per state change that maps to an action.
     */
    @Override
    public void onLocation(Location location, long locationTime) {
        if(null == vehicleStateTracker) {
            return;
        }

        // Runs before any analysis so no further fixes arrive while this one is processed.
        getSensor().stopAllCatchers(this);
        // Cancel any scheduled five-minute retry.
        if(null != alarmManager) {
            alarmManager.cancel(createRetryIntent());
            try {
                getContext().unregisterReceiver(retryReceiver);
            } catch(IllegalArgumentException e) {
                // Ignore
            }
        }

        // Analyze the location and update the vehicle state.
        List<VehicleData> vehicleStateQueue = new ArrayList<>();
        List<VehicleData> vehicleStateIdentifiedQueue = new ArrayList<>();

        // The tracker fills both lists: the plain state queue and a queue of identified states
        // that may replace part of it below.
        vehicleStateTracker.processQueue(
                location, vehicleStateQueue, vehicleStateIdentifiedQueue);

        // While still riding, a new fix is asked for after RETRY_INTERVAL through retryReceiver; a
        // fix arriving sooner cancels it at the top of this method.
        if(vehicleStateTracker.isRiding()) {
            // Reschedule an alarm (and receiver) for a five-minute retry.
            if(null == alarmManager) {
                alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
            }
            // ELAPSED_REALTIME does not wake the device, so a retry can fire later than five
            // minutes if the device sleeps.
            final long triggerTime = SystemClock.elapsedRealtime() + RETRY_INTERVAL;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, createRetryIntent());
            getContext().registerReceiver(retryReceiver, new IntentFilter(RETRY_ACTION), null, mainHandler, Context.RECEIVER_NOT_EXPORTED);
        }

        // A copy, so overwriting entries below leaves vehicleStateQueue intact for the scans that
        // read it.
        final List<VehicleData> processQueue = new ArrayList<>(vehicleStateQueue);

        // If the queue has no WALK or STOP, or no CAR or TRAIN before the last one, loop ends at
        // -1 and nothing is replaced.
        if(!vehicleStateIdentifiedQueue.isEmpty()) {
            // Find the most recent getting-off data

            int loop = processQueue.size() - 1;
            for(; loop >= 0; --loop) {
                VehicleType vtype = vehicleStateQueue.get(loop).getVehicleType();
                if(vtype == VehicleType.STOP || vtype == VehicleType.WALK) {
                    break;
                }
            }

            // Step back to just after the preceding riding data

            for(; loop >= 0; --loop) {
                VehicleType vtype = vehicleStateQueue.get(loop).getVehicleType();
                if(vtype == VehicleType.TRAIN || vtype == VehicleType.CAR) {
                    ++loop;
                    break;
                }
            }
            // Writes identified entries newest first from index loop downward. For example, with
            // [CAR, CAR, STOP, WALK] loop is 2, so identified [TRAIN, STOP] sets index 2 to STOP
            // and index 1 to TRAIN.
            int loop2 = vehicleStateIdentifiedQueue.size() - 1;
            for(; loop >= 0 && loop < processQueue.size() && loop2 >= 0; --loop, --loop2) {
                processQueue.set(loop, vehicleStateIdentifiedQueue.get(loop2));
            }
            // When identified entries outnumber the free slots, loop2 stays above 0 and
            // lastVehicleType is taken from entry loop2 - 1 so the first action below compares
            // with it.
            if(loop2 > 0) {
                lastVehicleType = vehicleStateIdentifiedQueue.get(loop2 - 1).getVehicleType();
            }
        }

        // lastVehicleType is updated for every entry, including those with no action, so each step
        // compares with its direct predecessor and the value carries over to the next fix.
        for(VehicleData vehicleData : processQueue) {
            VehicleType vehicleType = vehicleData.getVehicleType();
            final VehicleAction vacts = toVehicleAction(lastVehicleType, vehicleType);
            lastVehicleType = vehicleType;
            if(null == vacts) {
                continue;
            }
            Bundle bundle;
            bundle = new Bundle();
            bundle.putInt(BUNDLE_TYPE, JOBTYPE_RESULT);
            bundle.putSerializable(BUNDLE_VEHICLE_ACTION, vacts);
            bundle.putParcelable(BUNDLE_VEHICLE_DATA, vehicleData);
            bundle.putParcelable(BUNDLE_VEHICLE_LOCATION, location);
            dispatchEvent("Vehicle", bundle);
        }
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    @Override
    public int onCommand(String command, Bundle arguments) {
        return super.onCommand(command, arguments);
    }

    /**
     * Builds the handlers, receivers and monitor before super.onCatcherStart, then seeds the
     * tracker; returns 5 without registering fences if the monitor fails to start.
     */
    @Override
    public int onCatcherStart() {
        stopTimerIntent =
                PendingIntent.getBroadcast(getContext(), 0,
                        new Intent("ACTION_AWARENESSFENCE_STOP_TIMER"), PendingIntent.FLAG_IMMUTABLE);
        // Created on the calling thread's looper; retryReceiver and the posted WALK or TRAIN
        // triggers run on it.
        mainHandler = new Handler();

        awarenessHelper = new LocationModeMonitor(getContext(), this);

        retryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(RETRY_ACTION.equals(intent.getAction())) {
                    notifyTrigger(3, "Retry");
                }
            }
        };

        awarenessThread.start();
        // Message 1 comes only from fenceReceiver when the stop timer fires, and leads to a STOP
        // location request on the awareness thread.
        timerHandler = new Handler(awarenessThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                DebugLog.debugLog(TAG, "handleMessage:"+msg.what);
                if(msg.what==1) {
                    notifyTrigger(3, VehicleType.STOP.toString());
                }
            }
        };

        super.onCatcherStart();

        vehicleStateTracker = new VehicleTracker(getContext());
        // When the store reports car or train, a STOP sample at certainty 100 is added and run
        // against the last known location with no output queues.
        if(VehicleTypeStore.checkCarOrTrain(getContext(),true)) {
            vehicleStateTracker.addVehicle(VehicleType.STOP, 100, System.currentTimeMillis());
            vehicleStateTracker.processQueue(LocationHelper.getLastLocation(getContext()),null,null);
        }
        if(awarenessHelper != null && !awarenessHelper.start()) {
            return 5;
        }
        fencesActive = true;
        startFenceTrigger();
        return 0;
    }

    /**
     * awarenessThread is quit first, so a stop-timer broadcast that arrives during shutdown can no
     * longer run on timerHandler.
     */
    @Override
    public int onCatcherStop() {
        awarenessThread.quit();
        if(fencesActive) {
            stopFenceTrigger();
        }
        if(awarenessHelper != null) {
            awarenessHelper.stop();
        }
        if(null != alarmManager) {
            alarmManager.cancel(createRetryIntent());
            try {
                getContext().unregisterReceiver(retryReceiver);
            } catch(IllegalArgumentException e) {
                // Ignore
            }
        }
        // Cleared last so onLocation ignores any fix that arrives after shutdown.
        vehicleStateTracker = null;
        super.onCatcherStop();
        return 0;
    }

    /**
     * Timed fixes are ignored; only onLocation drives the state machine.
     */
    @Override
    public void onTimedLocation(Location location, long locationTime) {

    }

    /**
     * Mode 0 drops the fences; any other mode restores them once, guarded by fencesActive.
     */
    @Override
    public void onModeChanged(int mode) {
        if(mode == 0) {
            stopFenceTrigger();
            fencesActive = false;
        } else if(!fencesActive) {
            startFenceTrigger();
            fencesActive = true;
        }
    }


    /**
     * Handles both fence broadcasts and the delayed stop timer; only TRUE fence states change
     * state, while FALSE and UNKNOWN are only logged.
     */
    private BroadcastReceiver fenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Logger2.debug(TAG, "[Awareness]onReceive:" + action);

            // The delayed stop timer has fired.
            if("ACTION_AWARENESSFENCE_STOP_TIMER".equals(action)) {
                // Clears the pending flag so the next STOP fence can schedule a new timer.
                timerHandler.sendEmptyMessage(1);
                delayedUpdatePending.set(false);
                return;
            }
            if(!"ACTION_AWARENESSFENCE_TRIGGER".equals(action)) {
                // Unrecognized
                return;
            }

            // Awareness fills the fence key and current state into the intent, which is why the
            // PendingIntent is mutable.
            final FenceState fenceState = FenceState.extract(intent);
            final String key = fenceState.getFenceKey();
            VehicleType vs = null;
            if(fenceState.getCurrentState() == FenceState.TRUE) {
                Logger2.debug(TAG, "[Awareness]TRUE:"+fenceState.getFenceKey());
                if(key.equals("DURING_ON_FOOT")
                        || key.equals("DURING_STILL")
                        || key.equals("START_VEHICLE")
                        || key.equals("DURING_VEHICLE")) {
                    EventLogger.logMessage("[Awareness]TRUE:" + fenceState.getFenceKey());
                } else {
                    return;
                }
                // ERROR is only a default; the key check above returns early, so each key that
                // reaches here is one of the four mapped below.
                vs = VehicleType.ERROR;
                if (key.equals("DURING_ON_FOOT")) {
                    vs = VehicleType.WALK;
                    EventLogger.logMessage("[Awareness]WALK");
                } else if (key.equals("DURING_STILL")) {
                    vs = VehicleType.STOP;
                    EventLogger.logMessage("[Awareness]STOP");
                } else if (key.equals("START_VEHICLE")) {
                    vs = VehicleType.RIDE;
                    EventLogger.logMessage("[Awareness]RIDE");
                } else if (key.equals("DURING_VEHICLE")) {
                    vs = VehicleType.TRAIN;
                    EventLogger.logMessage("[Awareness]TRAIN");
                }

                // Fence results carry certainty 50, while the startup seed in onCatcherStart uses 100.
                vehicleStateTracker.addVehicle(vs, TRAIN_CERTAINTY, System.currentTimeMillis());
                notifyVehicleType(vs);

                // WALK or TRAIN wants a location now, so a pending STOP timer is dropped; RIDE
                // falls through both branches and only updates the tracker.
                if(vs == VehicleType.TRAIN || vs == VehicleType.WALK) {
                    // The flag is set only after alarmManager is created in the STOP branch, so
                    // alarmManager is non-null whenever this cancel runs.
                    if(delayedUpdatePending.getAndSet(false)) {
                        Logger2.debug(TAG, "[Awareness]cancel location update");
                        alarmManager.cancel(stopTimerIntent);
                    }

                    // Notify the trigger through the main handler.
                    final VehicleType vst = vs;
                    // Posted to mainHandler so notifyTrigger runs on the same thread as
                    // retryReceiver rather than inside this receiver.
                    mainHandler.post(() -> notifyTrigger(3, vst.toString()));
                } else if(vs == VehicleType.STOP) {
                    // getAndSet keeps a steady stream of STOP fences from restarting the timer;
                    // the request fires five minutes after the first STOP.
                    if(!delayedUpdatePending.getAndSet(true)) {
                        Logger2.debug(TAG, "[Awareness]set delayed location update");
                        if(null == alarmManager) {
                            alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
                        }
                        // ELAPSED_REALTIME_WAKEUP through AlarmScheduler.scheduleExact wakes the
                        // device, unlike the riding retry alarm.
                        final long triggerTime = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
                        AlarmScheduler.scheduleExact(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, stopTimerIntent);
                    }
                }
            } else if(fenceState.getCurrentState() == FenceState.FALSE) {
                Logger2.debug(TAG, "[Awareness]FALSE:"+fenceState.getFenceKey());
                EventLogger.logMessage("[Awareness]FALSE:"+fenceState.getFenceKey());
            } else if(fenceState.getCurrentState() == FenceState.UNKNOWN) {
                Logger2.debug(TAG, "[Awareness]UNKNOWN:"+fenceState.getFenceKey());
                EventLogger.logMessage("[Awareness]UNKNOWN:"+fenceState.getFenceKey());
            }
        }
    };

}
