/*
 * Turns sudden ambient-light changes into LightDetection events, read from the sensor hub when it
 * is supported and otherwise from an SSC light sensor. Motion readings gate light listening: a
 * move drops the light listener and waits for a stop, and a stop re-registers light, which then
 * needs 3 s to settle. A change that passes the direction, margin and settle checks is kept in
 * pendingEvent. Accelerometer and magnetic readings then confirm the phone lies flat before it is
 * dispatched; in the BuildCheck-disabled mode it is instead sent directly, at most once per type
 * every five minutes. A preference switches the whole chain on and off.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.device2.BuildCheck;
import app.device2.Logger2;
import app.device2.VellaNixPowerManager;
import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixReading;
import app.util.EventLogger;

import dock.DockAvailability;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.LightDetection;

public class LightDetectionCatcher extends AbstractCatcher
                         implements VellaNixCallback, SensorEventListener {

    private static final String TAG = "LightDetectionCatcher";

    private SharedPreferences prefs;
    private PowerManager.WakeLock wakeLock;

    private boolean moveRegistered = false;
    private boolean stopRegistered = false;
    private boolean lightRegistered = false;
    private boolean sensorsRegistered = false;

    private Bundle pendingEvent = null;
    private float[] magneticValues = null;
    private float[] gravityValues = null;

    private static String catcherName;

    static {
        if (BuildCheck.isDisabled()) {
            catcherName = "Light";
        } else {
            catcherName = "LightDetection";
        }
    }

    /**
     * elapsedRealtime of the last light-listener registration; handleLightEvent ignores light
     * changes for 3 s after it.
     */
    private long lastRegisterTime = 0;
    /**
     * The margins serve twice: as the thresholds the sensor hub is registered with and as the
     * limits in isBrightnessChangeRapid. For SSC they also give the sampling period and latency in
     * ms. onCatcherStart lowers them to 3 and 6 in the disabled mode.
     */
    private int lowBrightnessMargin = DEFAULT_LOWER_MARGIN;
    private int highBrightnessMargin = DEFAULT_UPPER_MARGIN;
    private int tiltThreshold;
    /**
     * Wall-clock times of the last sent brighten and darken events. They start at 0, so the first
     * event of each type passes the five-minute check.
     */
    private long lastBrightenTime = 0;
    private long lastDarkenTime = 0;

    private SensorType sensorType = SensorType.NONE;

    private enum SensorType {
        // センサーハブで明るさセンサ取得
        VELLANIX,

        // SSCで明るさセンサ取得
        SSC,

        NONE
    }

    private static final int DEFAULT_LOWER_MARGIN = 6;
    private static final int DEFAULT_UPPER_MARGIN = 8;
    private static final int LOWER_MARGIN_FOR_DEBUG = 3;
    private static final int UPPER_MARGIN_FOR_DEBUG = 6;

    private Handler handler = new Handler();

    /**
     * The 30 s timeout lets the lock lapse on its own if unregisterSensors is never reached.
     * wakeLock stays null when PowerManager was unavailable.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(TimeUnit.SECONDS.toMillis(30));
        }
    }

    /**
     * Reads the current hub level for type 7. A missing manager or reading becomes
     * RemoteException, so the caller has a single failure path.
     */
    private int getBrightnessLevel() throws RemoteException {
        VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
        if (mgr == null) {
            throw new RemoteException();
        }

        VellaNixReading res = mgr.getSensorSettings(7);
        if (res == null) {
            throw new RemoteException();
        }

        return res.getValue();
    }

    /**
     * Returns null, meaning no event, if the reading has fewer than three accuracy entries or its
     * direction isn't 1 or 2. It also returns null for a darken outside the disabled mode, an
     * unreadable level, or a level that isn't past a margin.
     */
    private Bundle buildIlluminanceBundle(VellaNixReading reading) {
        if (reading == null) {
            return null;
        }

        int[] accuracies = reading.getAccuracy();
        if (accuracies == null || accuracies.length < 3) {
            return null;
        }

        // 1: darken, 2: brighten
        int eventType = 0;
        // The direction is taken from the third accuracy entry, and the first entry is stored
        // below as the lux value.
        switch (accuracies[2]) {
        case 1:
            eventType = 1;
            break;
        case 2:
            eventType = 2;
            break;
        default:
            return null;
        }

        if (!BuildCheck.isDisabled() && eventType == 1) {
            return null;
        }

        int brightness = 0;
        try {
            brightness = getBrightnessLevel();
            Logger2.debug(TAG, "current brightness level is " + brightness);
        } catch (RemoteException e) {
            return null;
        }


        // This checks the level read back from the hub, not the reading's own value. For example,
        // with margins 6 and 8 a brighten at level 9 is rejected and one at 10 is accepted.
        if (!isBrightnessChangeRapid(brightness, eventType)) {
            EventLogger.logMessage("[Light Detection] Rejected. Brightness changed not rapidly. Current brightness level is " + brightness + ". ");
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("LightDetection.EventType", eventType);
        bundle.putInt("LightDetection.IlluminanceLevel",
                reading.getValue());
        bundle.putInt("LightDetection.IlluminanceValue",
                accuracies[0]);
        Logger2.debug(TAG, "EventType: " + eventType + ", " + accuracies[0]
                + " LUX, " + reading.getValue() + " LEVEL");

        return bundle;
    }

    /**
     * SSC counterpart of buildIlluminanceBundle. values[1] gives the direction and values[0]/1000
     * the level, e.g. 12500 becomes level 12 after the int cast. No margin check is made and no
     * lux value is added.
     */
    private Bundle buildSensorBundle(SensorEvent event) {
        int eventType = 0;

        if (event == null) {
            return null;
        }

        switch ((int) event.values[1]) {
        case 1:
            eventType = 1;
            break;
        case 2:
            eventType = 2;
            break;
        default:
            return null;
        }

        if (!BuildCheck.isDisabled() && eventType == 1) {
            return null;
        }

        int brightness = 0;
        brightness = (int) (event.values[0] / 1000);

        Logger2.debug(TAG, "current brightness level is " + brightness);

        Bundle bundle = new Bundle();
        bundle.putInt("LightDetection.EventType", eventType);
        bundle.putInt("LightDetection.IlluminanceLevel",
                brightness);

        Logger2.debug(TAG, "EventType: " + eventType + ", "
                + brightness + " LEVEL");

        return bundle;
    }

    public static String getCatcherName() {
        return catcherName;
    }

    /**
     * @return true; Allow to send event
     */
    private boolean isBrightnessChangeRapid(int brightnessLevel, int eventType) {
        // The level must lie beyond the margin by more than one. With defaults a darken needs
        // level 4 or less and a brighten 10 or more; in the disabled mode the limits become 1 or
        // less and 8 or more.
        if(eventType == 1) {
            if(brightnessLevel < lowBrightnessMargin -1) {
                return true;
            }
        } else if(eventType == 2) {
            if(highBrightnessMargin + 1 < brightnessLevel) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeviceHorizontal(float[] tempRotationMartix, float[] tempR,
            float[] gravity, float[] geomagnetic) {
        SensorManager.getRotationMatrix(tempRotationMartix, null, gravity, geomagnetic);
        SensorManager.getOrientation(tempRotationMartix, tempR);
        // Pitch is the second orientation angle, floored to whole degrees and then made absolute.
        int tempPitch = Math.abs(toDegreesInt(tempR[1]));

        // When docked, the phone is expected near 70° pitch: 72° gives 2 < 5 and passes, 76° gives
        // 6 and fails, so 66–74° is accepted. Undocked, only 0–4° counts as horizontal.
        if (DockAvailability.isConnected(getContext())) {
            tempPitch -= 70;
            if (Math.abs(tempPitch) >= tiltThreshold) {
                return false;
            }
        } else if (tempPitch < 0 || tempPitch >= tiltThreshold) {
            return false;
        }

        return true;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sharedPreferences, key) -> {
        onPrefChanged(sharedPreferences, key);
    };

    private void onPrefChanged(SharedPreferences sharedPreferences,
            String key) {
        // Enabling again goes through registerLightListener, which restarts the 3 s settle window.
        // A missing key counts as enabled.
        if (key != null && "preference_setting_speak_by_illuminance".equals(key)) {
            // 設定が更新された場合、前回の状態に関わらずいったんオフにしてセンサー停止。
            // それから改めて設定値を見てセンサー起動して新しい状態にする

            unregisterSensors();
            unregisterLightListener();
            cancelMoveDetection();
            cancelStopDetection();

            if (sharedPreferences.getBoolean(
                    "preference_setting_speak_by_illuminance", true)) {
                requestMoveDetection();
                registerLightListener();
            }
        }
    }

    private void handleLightEvent(Bundle bundle) {
        // The settle window restarts at each light registration, so readings in the first 3 s
        // after start or after a stop reading are dropped. Readings that arrive while the listener
        // is off, e.g. during movement, are dropped too.
        final boolean stabilized = 3000 < SystemClock.elapsedRealtime() - lastRegisterTime;
        if (!lightRegistered || !stabilized) {
            if (!stabilized) {
                Logger2.debug(TAG, "not stabilized yet.");
                EventLogger.logMessage("[Light Detection] Rejected. Not enough time has passed since stop detection.");
            }
            return;
        }

        Logger2.debug(TAG, "detect light change");

        // 向き検査を再度起動する
        pendingEvent = bundle;

        // A null bundle from either builder ends here with pendingEvent null. That also makes an
        // orientation check that is already running reject.
        if (pendingEvent == null) {
            return;
        }

        // The disabled mode skips the orientation check: a resting-time reset goes out at once and
        // sendEvent applies the five-minute throttle instead.
        if (BuildCheck.isDisabled()) {
            Bundle restingBundle = new Bundle();
            restingBundle.putBoolean("ParamRestingTimeReset",
                    true);
            getSensor().dispatchEvent("EmopaRestingTime",
                    "LightDetectionCatcher", restingBundle);
            sendEvent();
        } else {
            // Otherwise the event waits in pendingEvent until onSensorChanged has both
            // accelerometer and magnetic readings.
            registerSensors();
        }
    }

    private int toDegreesInt(float floatAngle) {
        return (int) Math.floor(Math.toDegrees(floatAngle));
    }

    private void registerSensors() {
        if (sensorsRegistered || getContext() == null) {
            return;
        }

        // The wake lock is held from here until unregisterSensors so the orientation check can
        // complete.
        acquireWakeLock();

        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        for (Sensor sensor : sensorList) {
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        sensorList = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
        for (Sensor sensor : sensorList) {
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        sensorsRegistered = true;
    }

    private void registerLightListener() {
        if (lightRegistered) {
            return;
        }

        // lightRegistered and lastRegisterTime change only when a registration is made. An SSC
        // device without the sensor, or a missing hub manager, leaves light listening off.
        if (sensorType == SensorType.SSC) {
            final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = LightDetection.getSscLightDetectionSensor(sm);
            if (sensor != null) {
                // Sampling period and max report latency, in microseconds
                sm.registerListener(mSscListener, sensor,
                        lowBrightnessMargin * 1000,
                        highBrightnessMargin * 1000);
                lightRegistered = true;
                lastRegisterTime = SystemClock.elapsedRealtime();
            }
        } else {
            VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
            if (mgr == null) {
                return;
            }

            mgr.registerListener(this, 7, lowBrightnessMargin, highBrightnessMargin);
            lightRegistered = true;
            lastRegisterTime = SystemClock.elapsedRealtime();
        }
    }

    private void requestMoveDetection() {
        if (moveRegistered) {
            return;
        }

        VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
        if (mgr == null) {
            return;
        }

        // Move and stop detection go through the sensor-hub manager even when light comes from
        // SSC.
        mgr.registerListener(this, 4, 0, 0);
        moveRegistered = true;
    }

    private void requestStopDetection() {
        if (stopRegistered) {
            return;
        }

        VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
        if (mgr == null) {
            return;
        }

        mgr.registerListener(this, 5, 1000, 0);
        stopRegistered = true;
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Throttles per type using wall-clock time: an event is dropped if the last one of its type
     * was 0–300000 ms ago. For example, a brighten 120000 ms after the previous one is dropped and
     * one 300001 ms after is sent; a negative interval, from a clock set back, is sent.
     * pendingEvent must be set before this is called.
     */
    private void sendEvent() {
        int eventType = pendingEvent.getInt("LightDetection.EventType");
        long now = Calendar.getInstance().getTimeInMillis();

        if (eventType == 2) {
            // Unacceptable time (=interval) is 0-300000[ms]
            long interval = now - lastBrightenTime;
            if (300000L >= interval &&
                0L <= interval) {
                Logger2.debug(TAG, "Unacceptable brighten event interval: " + interval + " [ms]");
            } else {
                setBrightenTime(now);
                dispatchEvent(catcherName, pendingEvent);
                Logger2.debug(TAG, "Send event type: brighten");
            }
        } else if (eventType == 1) {
            // Unacceptable time (=interval) is 0-300000[ms]
            long interval = now - lastDarkenTime;
            if (300000L >= interval &&
                0L <= interval) {
                Logger2.debug(TAG, "Unacceptable darken event interval: " + interval + " [ms]");
            } else {
                setDarkenTime(now);

                dispatchEvent(catcherName, pendingEvent);
                Logger2.debug(TAG, "Send event type: darken");
            }
        }
    }

    private void setBrightenTime(long time) {
        lastBrightenTime = time;
    }

    private void setDarkenTime(long time) {
        lastDarkenTime = time;
    }

    private void unregisterSensors() {
        if (!sensorsRegistered || getContext() == null) {
            return;
        }

        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Removes both orientation sensors at once but not mSscListener, so light listening
        // carries on.
        sm.unregisterListener(this);
        sensorsRegistered = false;

        releaseWakeLock();
    }

    private void unregisterLightListener() {
        if (!lightRegistered) {
            return;
        }

        if (sensorType == SensorType.SSC) {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            // If the SSC sensor can't be found here, lightRegistered stays true.
            if (LightDetection.getSscLightDetectionSensor(sm) != null) {
                sm.unregisterListener(mSscListener);
                lightRegistered = false;
            }
        } else {
            VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
            if (mgr == null) {
                return;
            }

            mgr.unregisterListener(this, 7);
            lightRegistered = false;
        }
    }

    private void cancelMoveDetection() {
        if (!moveRegistered) {
            return;
        }

        VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
        if (mgr == null) {
            return;
        }

        mgr.unregisterListener(this, 4);
        moveRegistered = false;
    }

    private void cancelStopDetection() {
        if (!stopRegistered) {
            return;
        }

        VellaNixPowerManager mgr = VellaNixPowerManager.getInstance(getContext());
        if (mgr == null) {
            return;
        }

        mgr.unregisterListener(this, 5);
        stopRegistered = false;
    }

    @Override
    public synchronized void onVellaNixChanged(VellaNixReading reading) {
        // Synchronized on this, like onSensorChanged, onCatcherStart and onCatcherStop.
        if (reading == null) {
            return;
        }

        // 4: move, 5: stop, 7: illuminance
        switch (reading.getType()) {
        case 4:
            if (!moveRegistered) {
                return;
            }

            Logger2.debug(TAG, "detect move");

            // While the phone moves, light is ignored and any orientation check in progress is
            // dropped; only stop detection stays active.
            cancelMoveDetection();
            unregisterLightListener();

            requestStopDetection();
            unregisterSensors();
            break;
        case 5:
            if (!stopRegistered) {
                return;
            }

            Logger2.debug(TAG, "detect stop");

            // At rest again, move detection resumes and light listening restarts, which opens a
            // new 3 s settle window.
            cancelStopDetection();
            requestMoveDetection();
            registerLightListener();
            unregisterSensors();
            break;
        case 7:
            // No flag is checked here; handleLightEvent checks lightRegistered instead.
            Bundle illuminanceBundle = buildIlluminanceBundle(reading);
            handleLightEvent(illuminanceBundle);
            break;
        default:
            break;
        }
    }

    @Override
    public int onCatcherStart() {
        synchronized (this) {
            boolean hub = LightDetection.isVellaNixLightDetectionSupported(getContext());
            boolean ssc = LightDetection.isSscLightDetectionSupported(getContext());
            // The sensor hub wins when both are supported. With neither, start returns 3 and
            // nothing is registered.
            if (hub || ssc) {
                if (hub) {
                    sensorType = SensorType.VELLANIX;
                } else {
                    sensorType = SensorType.SSC;
                }

                Logger2.debug(TAG, "sensorType: " + sensorType);
            } else {
                sensorType = SensorType.NONE;
                return 3;
            }

            if (BuildCheck.isDisabled()) {
                lowBrightnessMargin = LOWER_MARGIN_FOR_DEBUG;
                highBrightnessMargin = UPPER_MARGIN_FOR_DEBUG;
            }
            tiltThreshold = 5;

            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefs.registerOnSharedPreferenceChangeListener(prefListener);

            // Listening starts at once only when the setting is on; otherwise the preference
            // listener starts it later.
            if (prefs.getBoolean("preference_setting_speak_by_illuminance",
                    true)) {
                requestMoveDetection();
                registerLightListener();
            }

            // The wake lock is created after registration, and acquireWakeLock simply skips a null
            // lock.
            final PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "emopa:LightDetectionCatcher");
            }

            return 0;
        }
    }

    @Override
    public int onCatcherStop() {
        synchronized (this) {
            // Each teardown call checks its own flag, so stopping works from any point in the
            // move/stop cycle.
            cancelMoveDetection();
            cancelStopDetection();
            unregisterLightListener();
            unregisterSensors();

            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
            super.onCatcherStop();
        }

        return 0;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }


    // SensorEventListener
    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Deliveries that arrive after unregisterSensors are ignored.
        if (!sensorsRegistered) {
            return;
        }

        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Copied so the stored reading doesn't depend on the event's array after this
            // callback.
            gravityValues = event.values.clone();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            magneticValues = event.values.clone();
            break;
        default:
            break;
        }

        // One-shot check: the first moment both readings exist decides the outcome. All state is
        // then cleared and the sensors unregistered, whatever the result.
        if (magneticValues != null && gravityValues != null) {
            final float[] tempRotationMartix = new float[16];
            final float[] tempR = new float[3];

            // Unlike the disabled-mode path, no five-minute throttle applies here.
            if (pendingEvent != null
                    && isDeviceHorizontal(tempRotationMartix, tempR,
                            gravityValues, magneticValues)) {
                Logger2.debug(TAG, "detect horizontal");
                EventLogger.logMessage("[Light Detection] Accepted.");
                Bundle restingBundle = new Bundle();
                restingBundle.putBoolean("ParamRestingTimeReset",
                        true);

                // The resting-time reset is posted to the handler, while the light event itself is
                // dispatched right away on this thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        getSensor().dispatchEvent("EmopaRestingTime",
                                "LightDetectionCatcher", restingBundle);

                    }
                });
                dispatchEvent(catcherName, pendingEvent);
            } else {
                Logger2.debug(TAG, "detect not horizontal");
                EventLogger.logMessage("[Light Detection] Rejected. This cell phone placed not horizontally.");
            }

            // ｃｌｅａｒ
            magneticValues = null;
            gravityValues = null;
            pendingEvent = null;
            unregisterSensors();
        }
    }

    /**
     * A separate listener for the SSC light sensor. Its events skip the sensorsRegistered gate in
     * onSensorChanged, and unregisterSensors doesn't remove it.
     */
    private SensorEventListener mSscListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleLightEvent(buildSensorBundle(event));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
