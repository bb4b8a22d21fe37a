/*
 * Turns accelerometer readings, fused with magnetometer readings when that sensor exists, into
 * pitch, roll and azimuth in degrees for one registered OrientationListener. registerListener
 * picks the sensors and builds the matching SensorEventListener. Each reading then goes through
 * dispatchOrientation, which calls notifyListener directly or posts it to the caller's Handler
 * under a partial wake lock. listener and sensorListener are shared state guarded by the object
 * lock, and registering always tears down the previous registration first.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

public class OrientationSensor {
    /**
     * Global debug switch for every instance, read on each callback.
     */
    public static boolean debugLogging = false;
    private float[] geomagnetic;
    private OrientationListener listener;
    private final PowerManager powerManager;
    private SensorEventListener sensorListener;
    private final SensorManager sensorManager;
    private float[] gravity;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService("sensor");
        powerManager = (PowerManager) context.getSystemService("power");
    }

    /**
     * Runs on the handler's thread; the release comes after delivery so the wake lock covers the
     * listener call.
     */
    private void notifyAndRelease(double pitch, double roll, double azimuth, PowerManager.WakeLock wakeLock) {
        notifyListener(pitch, roll, azimuth);
        wakeLock.release();
    }

    private void dispatchOrientation(Handler handler, double pitch, double roll, double azimuth) {
        if (handler == null) {
            notifyListener(pitch, roll, azimuth);
        } else {
            // Keep the CPU awake until the handler has delivered the values
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "emopa:OrientationSensor");
            // The one-minute timeout bounds how long the lock is held if the posted task never
            // runs.
            wakeLock.acquire(TimeUnit.MINUTES.toMillis(1));
            handler.post(() -> {
                notifyAndRelease(pitch, roll, azimuth, wakeLock);
            });
        }
    }

    /**
     * Synchronized with registration and unregistration, so a callback never overlaps a listener
     * swap.
     */
    private synchronized void notifyListener(double pitch, double roll, double azimuth) {
        if (debugLogging) {
            if (listener != null) {
                DebugLog.logDebug("OrientationSensor", "notifyImpl listener=@" + listener.hashCode() + ", pitch=" + pitch + ", roll=" + roll + ", yaw=" + azimuth);
            } else {
                DebugLog.logDebug("OrientationSensor", "notifyImpl listener=null");
            }
        }
        OrientationListener listener = this.listener;
        if (listener != null) {
            listener.onOrientationChanged(pitch, roll, azimuth);
        }
    }

    public int registerListener(OrientationListener newListener, Handler handler) {
        synchronized (this) {
            if (debugLogging) {
                DebugLog.logDebug("OrientationSensor", "registerListener listener=@" + newListener.hashCode());
            }
            // Types 1 and 2 are the platform's accelerometer and magnetic-field sensors;
            // getDefaultSensor gives null when the device lacks one.
            Sensor accelerometer = sensorManager.getDefaultSensor(1);
            Sensor magnetic = sensorManager.getDefaultSensor(2);
            if (accelerometer != null) {
                // Passing the current listener always matches, so any earlier sensor registration
                // is dropped before the new one is built.
                unregisterListener(listener);
                listener = newListener;
                if (magnetic == null) {
                    sensorListener = new SensorEventListener() {
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }

                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            // Angles come from the gravity vector (x, y, z). Lying flat with (0,
                            // 0, 9.8) gives pitch atan(0/9.8) = 0, roll atan2(9.8, 0) = 90 minus
                            // 90 = 0, and azimuth atan2(0, 0) = 0. Azimuth here is derived from
                            // gravity alone.
                            double pitch = Math.toDegrees(Math.atan(event.values[1] / event.values[2]));
                            float[] rollValues = event.values;
                            double roll = Math.toDegrees(Math.atan2(rollValues[2], rollValues[0])) - 90;
                            float[] azimuthValues = event.values;
                            double azimuth = Math.toDegrees(Math.atan2((double) azimuthValues[1], (double) azimuthValues[0]));
                            dispatchOrientation(handler, pitch, roll, azimuth);
                        }
                    };
                } else {
                    // Reset so a new registration never fuses values from the previous one; no
                    // angles are produced until one reading of each type has arrived.
                    gravity = null;
                    geomagnetic = null;
                    sensorListener = new SensorEventListener() {
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }

                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            int type = event.sensor.getType();
                            if (type != 1) {
                                if (type != 2) {
                                    return;
                                }
                                // A copy is kept so the cached array does not share the event's
                                // array.
                                geomagnetic = event.values.clone();
                            } else {
                                gravity = event.values.clone();
                            }
                            if (gravity != null && geomagnetic != null) {
                                // A 16-element array makes getRotationMatrix fill a 4x4 matrix,
                                // which getOrientation accepts. getOrientation returns azimuth,
                                // pitch and roll in radians at indexes 0, 1 and 2.
                                float[] rotationMatrix = new float[16];
                                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                                float[] orientation = new float[3];
                                SensorManager.getOrientation(rotationMatrix, orientation);
                                double pitch = Math.toDegrees(orientation[1]);
                                double roll = Math.toDegrees(orientation[2]);
                                double azimuth = Math.toDegrees(orientation[0]);
                                dispatchOrientation(handler, pitch, roll, azimuth);
                            }
                        }
                    };
                }
                // Rate 2 is the platform's UI delay. The method returns 0 when both sensors are
                // registered and 1 for the accelerometer alone. It returns -1 when there is no
                // accelerometer, with nothing registered and the old listener kept.
                sensorManager.registerListener(sensorListener, accelerometer, 2);
                if (magnetic != null) {
                    sensorManager.registerListener(sensorListener, magnetic, 2);
                    return 0;
                }
                return 1;
            }
            return -1;
        }
    }

    /**
     * Acts only when oldListener is the current listener, so a stale listener cannot cancel a
     * newer registration; null matches when no listener is set.
     */
    public synchronized void unregisterListener(OrientationListener oldListener) {
        if (debugLogging) {
            StringBuilder sb = new StringBuilder();
            sb.append("unregisterListener listener=");
            sb.append(oldListener == null ? "null" : "@" + oldListener.hashCode());
            DebugLog.logDebug("OrientationSensor", sb.toString());
        }
        if (listener == oldListener) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            }
            listener = null;
        }
    }
}
