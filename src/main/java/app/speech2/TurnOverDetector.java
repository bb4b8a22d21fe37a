/*
 * Detects when the device is flipped face down or face up by reading the accelerometer's Z axis.
 * start() resets the state and registers with the SensorManager on the given Handler. Each
 * onSensorChanged call passes Z to processSample, which clamps, smooths and averages it, then
 * notifies registered OrientationListeners of FRONT_TO_BACK or BACK_TO_FRONT. After a notification
 * the state returns to INIT, so the next full average re-learns the current side. A registration
 * older than five minutes is forcibly dropped.
 */
package app.speech2;

import app.vellanix.VellaNixFacade;
import app.util.DebugLog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 加速度センサーのZ軸の値から端末の表裏の反転を検出する。
 */
public class TurnOverDetector implements SensorEventListener {
    private enum Orientation {
        FRONT,BACK,INIT;
    };
    /**
     * 向きの変化。
     */
    public enum OrientationChange {
        FRONT_TO_BACK,BACK_TO_FRONT;
    };

    interface OrientationListener {
        void onOrientationChanged(OrientationChange change);
    }

    /**
     * 1000 ms only for subtype "Shake" when VellaNix is unavailable; otherwise 0, so flips are
     * reported as soon as the average allows.
     */
    private final long delayMs;          // センサー登録から反転を通知できるまでの時間（ミリ秒）

    private SensorManager sensorManager;

    private Sensor sensor;

    private Handler handler;

    private Orientation orientation;                  // 現在の向き

    /**
     * Zero means not registered. onSensorChanged skips its age check in that case, and
     * processSample measures delayMs from this value.
     */
    private long registeredAt = 0;

    private List listeners = new ArrayList();
    private double lastValue;             // 前回のセンサー値

    /**
     * sampleCount counts smoothed samples since start; sampleIndex is the next slot in the ring of
     * 10.
     */
    private int sampleCount;
    private int sampleIndex;

    private double samples[];         // 平滑化した直近10サンプル

    TurnOverDetector(Context context, Handler handler, String subtype) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.handler = handler;

        this.delayMs = ("Shake".equals(subtype)
                && !VellaNixFacade.isVellaNixAvailable(context)) ? 1000 : 0;
    }

    void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the sensor callback thread with the detector's lock held,
     * because processSample calls this inside its synchronized block.
     */
    private void notifyListeners(OrientationChange orientation) {
        if (listeners.size() == 0) {
            return;
        }

        for (Iterator per = listeners.iterator(); per.hasNext();) {
            OrientationListener listener = (OrientationListener) per.next();

            listener.onOrientationChanged(orientation);
        }
    }

    /**
     * センサー値を平滑化して直近10サンプルの平均から向きの反転を判定する。
     */
    private void processSample(double value) {
        synchronized (this) {
            // Clamping to ±9.8 keeps a jolt from dominating the average; for example, 12.0 becomes
            // 9.8.
            if (value < -9.8) {
                value = -9.8;
            }
            if (value > 9.8) {
                value = 9.8;
            }

            // A stored zero counts as unseeded. The first reading, or one that follows a zero
            // reading, therefore only seeds lastValue.
            if (lastValue == 0) {
                lastValue = value;
                return;
            }
            if (sampleIndex >= 10) {
                sampleIndex = 0;
            }

            // Each slot holds 0.9 of the previous raw reading plus 0.1 of the new one; for
            // example, a previous 9.0 and a new -9.0 give 7.2.
            samples[sampleIndex++] = lastValue * 0.9 + value * (1 - 0.9);

            lastValue = value;

            sampleCount++;
            // No decision is made until the ring of 10 smoothed values is full, which takes 11
            // readings after start counting the seed.
            if (sampleCount < 10) {
                return;
            }

            double sum = 0;
            for (int i = 0; i < 10; i++) {
                sum += samples[i];
            }
            double ave = sum / 10;

            // The first full average fixes the starting side; an average of zero or above counts
            // as FRONT.
            if (orientation == Orientation.INIT) {
                if (ave >= 0.0) {
                    orientation = Orientation.FRONT;
                } else if (ave < 0.0) {
                    orientation = Orientation.BACK;
                }
            } else if (orientation == Orientation.FRONT) {
                // A flip needs the average below -8.5 and delayMs elapsed since registration.
                // Resetting to INIT makes the next average re-learn the side instead of waiting
                // for a reverse flip.
                if (ave < -8.5
 && (System.currentTimeMillis() - registeredAt) > delayMs) {
                    notifyListeners(OrientationChange.FRONT_TO_BACK);
                    orientation = Orientation.INIT;
                }
            } else if (orientation == Orientation.BACK) {
                if (ave > 8.5
 && (System.currentTimeMillis() - registeredAt) > delayMs) {
                    notifyListeners(OrientationChange.BACK_TO_FRONT);
                    orientation = Orientation.INIT;
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not implemented.

    }

    public  void onSensorChanged(SensorEvent event) {

        long now = System.currentTimeMillis();
        // A registration alive over 300000 ms (five minutes) is treated as stale. With debug
        // logging enabled it throws InternalError; otherwise it logs, unregisters itself and
        // clears registeredAt.
        if (registeredAt > 0 && now - registeredAt > 300000) {

            if (DebugLog.isEnabled()) {
                throw new InternalError(
                        "ACCELEROMETER or MAGNETIC_FIELD sensor has registered long time at "
                        + DateFormat.format("MM/dd HH:mm:ss", registeredAt));
            }

            DebugLog.debugLog("TurnOverDetector", "onSensorChanged()"
                    + " sensor has registered long time at "
                    + DateFormat.format("MM/dd HH:mm:ss", registeredAt
                            )
                    + ". force stop.");
            sensorManager.unregisterListener(this);
            registeredAt = 0;
            return;
        }

        float[] data = event.values;

        // All-zero vectors are ignored before they reach processSample.
        if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
            return;
        }

        double value = data[2];
        processSample(value);
    }

    /**
     * 状態を初期化し、センサーを登録して検出を開始する。
     */
    public void start() {
        synchronized (this) {
            // A fresh array and zeroed counters keep a restart from mixing in readings from a
            // previous run.
            samples = new double[10];
            lastValue = 0;
            sampleIndex = 0;
            sampleCount = 0;
            orientation = Orientation.INIT;
            registeredAt = System.currentTimeMillis();

            DebugLog.debugLog("TurnOverDetector", "start() register sensor");

            // SENSOR_DELAY_UI rate, with callbacks delivered on the supplied Handler's thread.
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_UI, handler);
        }
    }
    /**
     * センサーの登録を解除する。
     */
    public void stop() {
        DebugLog.debugLog("TurnOverDetector", "stop() unregister sensor");

        // The detection state is not reset here. A later start clears it.
        sensorManager.unregisterListener(this);
        // Clearing registeredAt disables the five-minute check until the next start.
        registeredAt = 0;
    }
}
