/*
 * Runs the location catcher. On start it builds a LocationRequester, a logger, a location-mode
 * monitor, a home checker and a fixed list of triggers, then asks for a first measurement.
 * Triggers call back with a type from 1 to 4, which dispatchTrigger maps to a normal, last-known,
 * when-moved or forced request. Each accepted request records its trigger id and source in
 * reasons. Fixes come back through onLocation into handleLocation, which filters them, stores them
 * with the pending reasons, broadcasts them and passes them to every trigger. handleLocation,
 * stopMeasure and three of the four request methods lock on this instance.
 */
package jp.co.welrirel.android.environment.catcher.location;

import app.db.HomesDao;
import app.db.LocationDb;

import app.environment.listener.VehicleActionListener;

import app.util.EmopaLogFile;
import app.util.EventLogger;
import app.util.DebugLog;

import app.device2.Logger2;
import app.device2.VellaNixPowerManager;

import android.content.Context;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import locationdb.LocationDatabase;
import locationdb.LocationLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

import geofence.GeofenceTrigger;
import geofence.GeofenceMoveTrigger;

import app.location.LocationCatcher2;
import app.location.catcher.ScreenOffLocationCatcher;
import app.location.trigger.OfficeInOutTrigger;

import app.pedometer.PedometerTrigger;
import tracking.TrackingSettings;
import airplane.AirplaneModeTrigger;
import app.vehicle.VehicleEventReceiver;
import wifi.trigger.WifiTrigger;

import devicestate.LocationModeMonitor;

public class LocationCatcher extends AbstractCatcher implements VehicleActionListener, LocationRequester.LocationListener2 {

    /**
     * This is the window in which isLagged checks a fix from the provider named "Last": 30
     * minutes, which is 1,800,000 ms.
     */
    private static final long MEASURE_GAP_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Counts consecutive network fixes dropped for implausible speed. Every fix that passes
     * isSpeedValid resets it to 0, so at most one fix in a row is dropped.
     */
    private int speedViolationCount;

    /**
     * Set on boarding a car or train and cleared on getting off. While it is true, a null fix
     * always takes the null path and moves are never broadcast as Location.
     */
    private boolean inVehicle;

    /**
     * initTriggers rebuilds this list on each catcher start. startTriggers and stopTriggers start
     * and stop the triggers as one group.
     */
    private List triggers = new ArrayList<LocationTrigger>();
    /**
     * Maps a trigger id to its source for requests still waiting on the next fix, keeping
     * insertion order. A repeated id overwrites the earlier source. The map is written into each
     * stored row and then cleared, except after a passive fix.
     */
    private final LinkedHashMap<Integer, String> reasons = new LinkedHashMap();

    /**
     * Supplies the home location and the in-home flag that handleLocation uses when a fix is null.
     */
    private WifiHomeChecker handlerStore;

    private LocationRequester requester;
    /**
     * Wall-clock start of the latest accepted request. handleLocation logs the time elapsed since
     * then.
     */
    private long measureStartTime;
    private LocationLogger locationLogger;

    private LocationModeMonitor settingsChecker = null;
    /**
     * True while the triggers run. It stops a repeated location-on setting from starting the
     * triggers twice.
     */
    private boolean locationStarted = false;
    private int unusedCounter = 0;

    /**
     * The last fix that passed both filters. It is the base for the distance, speed and lag
     * checks, and it is reset to null on each catcher start.
     */
    private Location lastLocation;
    private long lastLocationTime;

    public static String getTag() {
        return "Location";
    }

    /**
     * Returns false only for a network fix that is over 150 km/h from the last accepted fix, and
     * only when the fix just before was not dropped. Example: 5,000 m in 60,000 ms gives 5 / 60000
     * × 3,600,000 = 300 km/h, so the first such fix is dropped; a second one in a row passes. A
     * time not later than lastLocationTime skips the division entirely.
     */
    private boolean isSpeedValid(float distance, long time, Location location) {
        if (this.lastLocation != null) {
            if (this.lastLocationTime > 0) {
                if (time > this.lastLocationTime && "network".equals(location.getProvider())) {
                    // metres per millisecond converted to km/h
                    float speed = ((distance / 1000) / (time - this.lastLocationTime)) * 3600000;
                    if (speed > 150) {
                        // only the first implausible network fix in a row is dropped
                        if (this.speedViolationCount == 0) {
                            this.speedViolationCount = this.speedViolationCount + 1;
                            DebugLog.d("LocationCatcher", "Location ignored. Speed over " + speed + " [km/h]. count " + this.speedViolationCount);
                            return false;
                        }
                    }
                }
            }
        }
        // Any fix that passes resets the counter, including non-network fixes and the first fix
        // after start.
        this.speedViolationCount = 0;
        return true;
    }

    /**
     * Builds the triggers in a fixed order. The pedometer trigger is added when VellaNix is
     * available, otherwise the geofence move trigger. Eight more triggers always follow, and the
     * debug trigger is added only when Logger2 is enabled. Each trigger gets its id by name from
     * LocationDatabase.TRIGGER_IDS.
     */
    private void initTriggers() {
        this.triggers.clear();
        // All triggers share one callback, so only the trigger id tells their requests apart.
        final LocationTrigger.TriggerCallback callback = (type, triggerId, source) -> dispatchTrigger(type, triggerId, source);
        Context context = getContext();
        if (VellaNixPowerManager.isVellaNixAvailable(context) == true) {
            this.triggers.add(new PedometerTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Pedometer")));
        } else {
            Logger2.debug("LocationCatcher", "VellaNixManager is not found.");
            this.triggers.add(new GeofenceMoveTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("GeofenceMove")));
        }
        this.triggers.add(new VehicleEventReceiver(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Vehicle")));
        this.triggers.add(new TrackingSettings(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("GetoffStation")));
        this.triggers.add(new OfficeInOutTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("OfficeInOut")));
        this.triggers.add(new LocationCatcher2(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Charger")));
        this.triggers.add(new WifiTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Wifi")));
        this.triggers.add(new ScreenOffLocationCatcher(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("ScreenOff")));
        this.triggers.add(new AirplaneModeTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("AirplaneMode")));
        this.triggers.add(new GeofenceTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Geofence")));
        if (Logger2.isEnabled()) {
            this.triggers.add(new DebugTrigger(context, callback, getSensor(), LocationDatabase.TRIGGER_IDS.get("Debug")));
        }
        // Each trigger gets its own Handler bound to the current thread's Looper. As a result,
        // trigger requests are posted under a wake lock instead of running inline. This thread
        // must therefore have a Looper.
        final Iterator it = this.triggers.iterator();
        while (it.hasNext()) {
            ((LocationTrigger) it.next()).setHandler(new Handler());
        }
    }

    /**
     * Maps a trigger type to a request: 1 is a normal measure, 2 a last-known fix, 3 a measure
     * only when moved, and 4 a forced measure. Any other type does nothing. The request methods'
     * result codes are discarded here.
     */
    private void dispatchTrigger(final int type, final int triggerId, final String source) {
        switch (type) {
            case 1: {
                Logger2.debug("LocationCatcher", "startMeasure : reason trigger");
                startMeasure(triggerId, source);
                break;
            }
            case 2: {
                Logger2.debug("LocationCatcher", "updateLocationToLastKnown : reason trigger");
                updateLocationToLastKnown(triggerId, source);
                break;
            }
            case 3: {
                Logger2.debug("LocationCatcher", "startMeasureWhenMoved : reason trigger");
                startMeasureWhenMoved(triggerId, source);
                break;
            }
            case 4: {
                Logger2.debug("LocationCatcher", "startMeasureForceNormal: reason trigger");
                startMeasureForce(triggerId, source);
                break;
            }
        }
    }

    /**
     * Called by LocationModeMonitor. A value of 0 is treated as location off: triggers and
     * measurement stop and a null fix is handled. Any other value restarts the triggers only if
     * they were stopped, then requests a single update under the GpsOn id.
     */
    private void onSettingChanged(int n) {
        Logger2.debug("LocationCatcher", "onChange:" + n + " mIsStarted:" + locationStarted);
        switch (n) {
            case 0: {
                stopTriggers();
                stopMeasure();
                // If the device is at home and not in a vehicle, handleLocation stores the home
                // location instead of reporting null.
                this.handleLocation(null);
                this.locationStarted = false;
                break;
            }
            default: {
                if (!this.locationStarted) {
                    startTriggers();
                    this.locationStarted = true;
                }
                // The GpsOn id makes startMeasure use requestLocationUpdateSingle.
                startMeasure(
                        LocationDatabase.TRIGGER_IDS.get("GpsOn"), null);
                break;
            }
        }
    }

    /**
     * Returns true when the fix should be kept. It rejects only a fix from the provider "Last"
     * that is less than 30 minutes from the previous accepted fix and less than 50 m from it.
     * Example: 10 minutes and 20 m logs the message and returns false; 10 minutes and 60 m returns
     * true.
     */
    private boolean isLagged(float distance, long time, Location location) {
        if (this.lastLocation != null) {
            if ("Last".equalsIgnoreCase(location.getProvider())) {
                if (time - this.lastLocation.getTime() < LocationCatcher.MEASURE_GAP_MILLIS) {
                    int n;
                    n = ((distance < 50) ? 1 : 0);
                    if (n != 0) {
                        EventLogger.logMessage("Location ignored. Time lag:" + (time - this.lastLocation.getTime()) + " distance:" + distance + " [Timestamp:" + time + " Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude() + " Accuracy:" + location.getAccuracy() + " Provider:" + location.getProvider() + " Time lag:" + (time - this.lastLocation.getTime()) + " distance:" + distance + "]");
                    }

                    return n == 0;
                }
            }
        }
        return true;
    }

    /**
     * Packs the fix, which may be null, and its timestamp under TimeStamp and Location, then
     * dispatches the bundle as an event of the given type.
     */
    private void sendLocationBroadcast(final String type, final Location location, final long timestamp) {
        final Bundle bundle = new Bundle();
        bundle.putLong("TimeStamp", timestamp);
        bundle.putParcelable("Location", location);
        dispatchEvent(type, bundle);
    }

    /**
     * Passes each handled fix, or null, to every trigger in list order. It runs while
     * handleLocation holds the lock.
     */
    private void notifyTriggers(final Location location) {
        final Iterator it = this.triggers.iterator();
        while (it.hasNext()) {
            ((LocationTrigger) it.next()).onLocationChanged(location);
        }
    }

    /**
     * Returns 1 when there is no requester, and otherwise 0 whether or not the request was
     * accepted. GpsOn asks for a single update and other ids ask for continuous updates. Only an
     * accepted request records its reason and restarts the measure clock. The Start id also calls
     * requestLocationUpdateOnStart, even if the first request was refused.
     */
    private int startMeasure(final int triggerId, final String source) {
        final LocationRequester requester = this.requester;
        int result = 1;
        if (requester == null) {
            EventLogger.logMessage("[Location] Error : LocationRequester is null");
            EmopaLogFile.logProviderStatus(null, 3);
        } else {
            Logger2.debug("LocationCatcher", "startMeasureInternal()");
            final Map triggerIds = LocationDatabase.TRIGGER_IDS;
            boolean locationUpdateSingle;
            if (triggerId == (int) triggerIds.get("GpsOn")) {
                locationUpdateSingle = this.requester.requestLocationUpdateSingle();
            } else {
                locationUpdateSingle = this.requester.requestLocationUpdate();
            }
            if (locationUpdateSingle) {
                this.reasons.put(triggerId, source);
                this.measureStartTime = System.currentTimeMillis();
            }
            result = 0;
            if (triggerId == (int) triggerIds.get("Start")) {
                this.requester.requestLocationUpdateOnStart();
            }
        }
        return result;
    }

    /**
     * Follows the same contract as startMeasure but uses requestLocationUpdateForce: 1 with no
     * requester, otherwise 0.
     */
    private int startMeasureForce(final int triggerId, final String source) {
        synchronized (this) {
            final LocationRequester requester = this.requester;
            int result = 1;
            if (requester == null) {
                EventLogger.logMessage("[Location] Error : LocationRequester is null");
                EmopaLogFile.logProviderStatus(null, 3);
            } else {
                Logger2.debug("LocationCatcher", "startMeasureForce()");
                if (this.requester.requestLocationUpdateForce()) {
                    this.reasons.put(triggerId, source);
                    this.measureStartTime = System.currentTimeMillis();
                }
                result = 0;
            }
            return result;
        }
    }

    /**
     * Returns 3 when the requester refuses and 0 when it accepts, in which case the reason is
     * recorded. It requires requester, which onCatcherStart creates before any trigger starts.
     */
    private int startMeasureWhenMoved(final int triggerId, final String source) {
        synchronized (this) {
            Logger2.debug("LocationCatcher", "startMeasureWhenMoved()");
            if (!this.requester.requestLocationUpdateWhenMoved()) {
                return 3;
            } else {
                this.reasons.put(triggerId, source);
                this.measureStartTime = System.currentTimeMillis();
                return 0;
            }
        }
    }

    private void startTriggers() {
        final Iterator it = this.triggers.iterator();
        while (it.hasNext()) {
            final LocationTrigger locationTrigger = (LocationTrigger) it.next();
            Logger2.debug("LocationCatcher", "StartTrigger: " + locationTrigger.getClass().getSimpleName());
            locationTrigger.onStart();
        }
        getSensor().unregisterAll(this, new Handler());
    }

    /**
     * Does nothing while requester is null. onCatcherStart calls it right after creating the
     * requester so measuring begins with no updates active.
     */
    private synchronized void stopMeasure() {
        Logger2.debug("LocationCatcher", "stopMeasure()");
        if (this.requester != null) {
            this.requester.removeLocationUpdates();
        }
    }

    /**
     * Stops the sensor store's catchers for this instance before each trigger's onStop.
     */
    private void stopTriggers() {
        getSensor().stopAllCatchers(this);
        final Iterator it = this.triggers.iterator();
        while (it.hasNext()) {
            ((LocationTrigger) it.next()).onStop();
        }
    }

    /**
     * Handles every fix, including null. A null fix while in a vehicle or away from home is stored
     * as a row with both coordinates at 2147483647, accuracy -1 and provider "null". It is also
     * broadcast as null under both event types and passed to the triggers. At home, the stored
     * home location replaces the null and the home-detected flag is set; a real fix clears that
     * flag.
     */
    private synchronized void handleLocation(Location wifiHomeLocation) {
        long measureTime = System.currentTimeMillis() - measureStartTime;

        boolean isAvgEnable = false;
        if (wifiHomeLocation == null) {
            if (inVehicle || !handlerStore.isInHome()) {
                EventLogger.logMessage("Location data is null. measure time " + measureTime + "[msec]");
                final long currentTimeMillis = System.currentTimeMillis();

                this.sendLocationBroadcast("Location", null, currentTimeMillis);
                this.sendLocationBroadcast("LocationAlways", null, currentTimeMillis);

                LocationDb.insertLocation(getContext(), 2147483647.0, 2147483647.0, -1.0f, "null", currentTimeMillis, reasons);

                reasons.clear();

                EmopaLogFile.logNetworkFix(null, -1.0f, -1.0, -1.0);
                notifyTriggers(null);
                return;
            }
            wifiHomeLocation = handlerStore.getHomeLocation();
            handlerStore.setHomeDetected(true);
        } else {
            handlerStore.setHomeDetected(false);
        }

        // The 500 m default applies when there is no earlier fix, so the first fix after start
        // clears the 30 m broadcast threshold.
        float[] distanceResults = new float[]{500.0f, 0.0f, 0.0f};
        if (lastLocation != null) {
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), wifiHomeLocation.getLatitude(), wifiHomeLocation.getLongitude(), distanceResults);
        }
        long time = wifiHomeLocation.getTime();
        BaseBundle extras = wifiHomeLocation.getExtras();
        if (extras != null) {
            // A passive fix keeps the reasons pending after it is stored, so the next stored fix
            // carries them as well.
            isAvgEnable = extras.getBoolean("shenv_passive_loc", false);
        }

        // A fix is stored only if it passes both checks. A rejected fix clears the pending reasons
        // but is still logged, broadcast as LocationAlways and passed to the triggers below.
        if (isSpeedValid(distanceResults[0], time, wifiHomeLocation) && isLagged(distanceResults[0], time, wifiHomeLocation)) {
            final long insertLocation = LocationDb.insertLocation(this.getContext(), wifiHomeLocation.getLatitude(), wifiHomeLocation.getLongitude(), wifiHomeLocation.getAccuracy(), wifiHomeLocation.getProvider(), time, reasons);

            locationLogger.logLocation(wifiHomeLocation, insertLocation);

            if (!isAvgEnable) {
                reasons.clear();
            }
            // Only stored fixes become the base for later distance and filter checks.
            lastLocation = wifiHomeLocation;
            lastLocationTime = time;
            // Location fires only for a move of at least 30 m outside a vehicle; a move of 20 m is
            // not broadcast. LocationAlways fires below for every non-null fix.
            if (distanceResults[0] >= 30.0f && !inVehicle) {
                sendLocationBroadcast("Location", wifiHomeLocation, time);
            }
        } else {
            reasons.clear();
        }
        // These distances are used only for the log line and logNetworkFix.
        final float confirmedHomeDistance = HomesDao.getConfirmedHomeDistance(this.getContext(), wifiHomeLocation);
        final float officeDistance = HomesDao.getOfficeDistance(this.getContext(), wifiHomeLocation);
        final float speakablePlaceDistance = HomesDao.getSpeakablePlaceDistance(this.getContext(), wifiHomeLocation);
        final StringBuilder sb = new StringBuilder();
        final String homeLabel = ", home ";
        final String officeLabel = ", office ";
        final String villaLabel = ", villa ";
        final StringBuilder append = sb.append("[Location] ");
        String passivePrefix;
        if (isAvgEnable) {
            passivePrefix = "passive-";
        } else {
            passivePrefix = "";
        }
        EventLogger.logMessage(append.append(passivePrefix).append(wifiHomeLocation.getProvider()).append(" (").append(wifiHomeLocation.getLatitude()).append(", ").append(wifiHomeLocation.getLongitude()).append("), accuracy ").append(wifiHomeLocation.getAccuracy()).append(", move ").append(distanceResults[0]).append(homeLabel).append(confirmedHomeDistance).append(officeLabel).append(officeDistance).append(villaLabel).append(speakablePlaceDistance).append(", measure time ").append(measureTime).append("[msec]").toString());
        this.sendLocationBroadcast("LocationAlways", wifiHomeLocation, time);
        EmopaLogFile.logNetworkFix(wifiHomeLocation.getProvider(), wifiHomeLocation.getAccuracy(), distanceResults[0], confirmedHomeDistance);
        this.notifyTriggers(wifiHomeLocation);
    }

    /**
     * Returns 3 when a measurement is running or fine location permission is not granted
     * (checkSelfPermission returns 0 for granted). Returns Integer.MAX_VALUE when the requester
     * refuses, and 0 otherwise. The reason is always recorded under the ScreenOff id with a null
     * source, whatever trigger asked.
     */
    private int updateLocationToLastKnown(final int triggerId, final String source) {
        synchronized (this) {
            if (this.requester.isMeasuring()) {
                return 3;
            } else if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                DebugLog.d("LocationCatcher", "permission not granted.");
                return 3;
            } else if (!this.requester.requestLocationUpdateLastKnown()) {
                return Integer.MAX_VALUE;
            } else {
                this.measureStartTime = System.currentTimeMillis();
                this.reasons.put(LocationDatabase.TRIGGER_IDS.get("ScreenOff"), null);
            }
        }

        return 0;
    }

    boolean isLocationStarted() {
        return this.locationStarted;
    }

    @Override
    public void onLocation(final Location location) {
        this.handleLocation(location);
    }

    /**
     * The order of steps matters. The requester, logger and monitor exist before initTriggers and
     * stopMeasure. The home checker and inVehicle are set before settingsChecker.start, because a
     * refused start calls handleLocation(null), which reads both. With location on, it returns
     * startMeasure's result, 0 or 1. Otherwise it returns 0 with the triggers left stopped.
     */
    @Override
    public int onCatcherStart() {
        this.requester = new LocationRequester(this.getContext(), this);
        this.locationLogger = new LocationLogger(this.getContext());
        this.settingsChecker = new LocationModeMonitor(this.getContext(), n -> onSettingChanged(n));
        this.lastLocation = null;
        this.lastLocationTime = 0L;
        this.initTriggers();
        this.stopMeasure();
        this.inVehicle = false;
        (this.handlerStore = new WifiHomeChecker(this.getContext(), this.getSensor(), this)).start();
        boolean locationEnabled = true;
        if (this.settingsChecker != null && !this.settingsChecker.start()) {
            locationEnabled = false;
        }
        if (!locationEnabled) {
            this.handleLocation(null);
            Logger2.debug("LocationCatcher", "fail to start. Location setting is off");
            EventLogger.logMessage("[Location] Fail to start. Location OFF");
            this.locationStarted = false;
        } else {
            this.locationStarted = true;
            this.startTriggers();
            Logger2.debug("LocationCatcher", "startMeasure : reason start catcher");
            return this.startMeasure(LocationDatabase.TRIGGER_IDS.get("Start"), null);
        }

        return 0;
    }

    /**
     * Triggers and measurement stop only if they were started. The monitor and home checker stop
     * in every case, so a stop after a location-off start still stops them.
     */
    @Override
    public int onCatcherStop() {
        if (this.locationStarted) {
            this.stopTriggers();
            this.stopMeasure();
            this.locationStarted = false;
        }
        if (this.settingsChecker != null) {
            this.settingsChecker.stop();
        }
        if (this.handlerStore != null) {
            this.handlerStore.stop();
        }
        super.onCatcherStop();
        return 0;
    }

    /**
     * Boarding sets inVehicle and handles a null fix, which then always records a null row.
     * Getting off, or an error, clears the flag. It then broadcasts the given location, possibly
     * null, as Location with the current time, without storing it.
     */
    @Override
    public void onVehicleAction(final VehicleAction vehicleAction, final Location location, final long timestamp, final int code, final String source) {
        switch (vehicleAction) {
            case RIDE_CAR:
            case RIDE_TRAIN:
                this.inVehicle = true;
                this.handleLocation(null);
                break;
            case ERROR:
            case GETOFF_CAR:
            case GETOFF_TRAIN:
                this.inVehicle = false;
                this.sendLocationBroadcast("Location", location, System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    /**
     * Returns 4 when neither key yields a location. A debug location is only broadcast as Debug,
     * with its given timestamp or the current time. An insert location goes through handleLocation
     * with a SetParameter reason naming the caller, and the method then returns 0 at once.
     */
    @Override
    public int onCommand(final String s, final Bundle bundle) {
        int result = 4;
        Location location;
        if (bundle.containsKey("ParamDebugNotifyLocation")) {
            location = (Location) bundle.getParcelable("ParamDebugNotifyLocation");
            if (location != null) {
                Logger2.debug("LocationCatcher", "Debug location notify by " + s);
                this.sendLocationBroadcast("Debug", location, bundle.getLong("ParamDebugNotifyLocationTimestamp", System.currentTimeMillis()));
                result = 0;
            }
        }
        if (bundle.containsKey("ParamInsertLocation")) {
            location = (Location) bundle.getParcelable("ParamInsertLocation");
            if (location != null) {
                Logger2.debug("LocationCatcher", "Insert location notify by " + s);
                this.reasons.put(LocationDatabase.TRIGGER_IDS.get("SetParameter"), s);
                this.handleLocation(location);
                return 0;
            }
        }
        return result;
    }

    /**
     * The catchers' update (EnvironmentCatcherManager.forceUpdateCatcher).
     */
    @Override
    public int getCatcherType() {
        // Recreates the client, then returns startMeasure's result under the Update id, either 0
        // or 1. Update is not GpsOn, so continuous updates are requested.
        Logger2.debug("LocationCatcher", "startMeasure : reason update");
        // The client is made again first, in case the location permission came after the start.
        this.requester.initClient();
        return this.startMeasure(LocationDatabase.TRIGGER_IDS.get("Update"), null);
    }
}
