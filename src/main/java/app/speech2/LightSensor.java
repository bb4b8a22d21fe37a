/*
 * Takes one ambient light reading on demand. getLightValue calls startListening, which registers
 * this object for the first light sensor with callbacks on the given Handler, then polls until
 * onSensorChanged stores a value in mLastLightValue, and unregisters again. The shared value uses
 * -1 for no reading yet, and the poll can only succeed if the Handler's thread is not the one
 * blocked in getLightValue.
 */
package app.speech2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v4.media.session.b_2;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 照度センサー機能クラス
 *
 */
class LightSensor implements SensorEventListener {
    /**
     * Written on the Handler's thread and read by the polling thread, hence volatile; reset to -1
     * by each startListening.
     */
    private volatile float mLastLightValue = -1;
    private Context context = null;
    private SensorManager mSensorManager;
    private List listeners = new ArrayList();
    /**
     * Keeps startListening from registering twice and stopListening from unregistering when
     * nothing is registered.
     */
    private boolean registered = false;

    private Handler handler;

    LightSensor(Context context, Handler handler ) {
        this.context = context;
        this.registered = false;
        this.handler = handler;
    }

    /**
     * @return 照度センサーをサポートするか
     */
    static boolean hasLightSensor(Context context) {

        // Static check usable before constructing; true when at least one light sensor is listed.
        SensorManager sensorManager
                = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            DebugLog.debugLog("LightSensor", "SENSOR_SERVICE null");
            return false;
        }
        List sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        DebugLog.debugLog("LightSensor", "sensrosize:" + sensors.size());
        return sensors.size() != 0;
    }

    /**
     * 照度値を取得
     */
    float getLightValue(long millis) {
        // A failed registration has already reset the value, so the caller gets -1; a timeout
        // instead returns 0.0.
        if (!startListening()) {
            DebugLog.debugLog("LightSensor", "not startListening");
            return mLastLightValue;
        }
        long starttimes = System.currentTimeMillis();
        // Checks every 50 ms; with millis 500 about ten checks pass before the timeout. An
        // interrupt is only logged and the wait goes on.
        while (mLastLightValue == -1) {
            if ( System.currentTimeMillis() - starttimes > millis) {
                stopListening();
                DebugLog.debugLog("LightSensor", "timeout");
                return 0.0f;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                DebugLog.logErrorWithStack("LightSensor", "getValidValueAtOneTime()", e);
            }
        }
        // The listener is removed after each reading, so the next call registers anew.
        stopListening();
        if (DebugLog.isEnabled()) {
            DebugLog.debugLog("LightSensor", "get light:" + mLastLightValue + " time:" + (System.currentTimeMillis() - starttimes));
        }

        return mLastLightValue;
    }

    boolean startListening() {
        mLastLightValue = -1;
        if (registered) {
            DebugLog.debugLog("LightSensor", "Listening");
            return true;
        }

        // Looks up the sensor service on each registration and keeps it so stopListening can
        // unregister.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(null == mSensorManager) {
            DebugLog.debugLog("LightSensor", "mSensorManager null");
            return false;
        }
        List sensors =
                mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
        if (sensors.size() <= 0) {
            DebugLog.debugLog("LightSensor", "sensors.size() ZERO");
            return false;
        }

        Sensor sensor = (Sensor) sensors.get(0);
        // The fastest delivery rate shortens the wait for the first event.
        mSensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_FASTEST, handler);
        registered = true;
        DebugLog.debugLog("LightSensor", "registerListener");

        return true;
    }

    void stopListening() {
        if ((mSensorManager != null) && (registered)) {
            mSensorManager.unregisterListener(this);
            registered = false;
            DebugLog.debugLog("LightSensor", "unregisterListener");
        }
    }

    public void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For a light sensor the first value is the illuminance in lux.
            mLastLightValue = event.values[0];

            synchronized (listeners) {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    b_2.a(iterator.next());
                    throw null;
                }
            }
        }
    }
}
