/*
 * Detects shakes from the platform SensorManager: start registers this listener on each
 * accelerometer in the sensor list, events are sampled at most once per 240 ms, and the third
 * reading whose summed absolute axis values exceed 30, each within 1 s of the last, calls the
 * listener's onTriggered.
 */
package app.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeSensorDetector implements SensorEventListener, ShakeSource {
    private final SensorManager sensorManager;
    private final ShakeListener listener;

    private long lastSampleTime = -1;
    private int shakeCount;
    private long lastMotionTime;
    private long lastShakeTime;

    public ShakeSensorDetector(Context context, ShakeListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    private boolean detectShake(SensorEvent event) {
        boolean detected = false;
        long now = System.currentTimeMillis();

        // lastSampleTime starts at -1 so the first event always passes; later events closer than
        // 240 ms to the last accepted one are dropped without touching the count.
        if (lastSampleTime > 0 && now - lastSampleTime < 240) {
            return false;
        }

        lastSampleTime = now;

        if (now < lastShakeTime) {
            // 時間が戻された。
            lastShakeTime = 0;
        }

        // Unlike ShakeDetector, a gap of more than 1 s without strong motion resets the count, and
        // after a trigger the 5 s suppression blocks a new one.
        if (now - lastMotionTime > 1000 || now - lastShakeTime < 5000) {
            // 動き出してから時間がたっていたり、直近(５秒以内)でシェイクが発動されている場合には、リセット。
            shakeCount = 0;
        }

        float degree = 0;
        degree += Math.abs(event.values[0]);
        degree += Math.abs(event.values[1]);
        // Axes count equally: (15, 10, 9.8) sums to 34.8 and counts as motion.
        degree += Math.abs(event.values[2]);

        if (degree > 30) {
            lastMotionTime = now;

            if (shakeCount++ >= 2) {
                shakeCount = 0;
                lastShakeTime = now;
                detected = true;
            }
        }

        return detected;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (detectShake(event)) {
            listener.onTriggered();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void start() {
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (Sensor.TYPE_ACCELEROMETER == sensor.getType()) {
                sensorManager.registerListener(this, sensor, 5);
            }
        }
    }

    @Override
    public void stop() {
        // あらゆるセンサーからの receiver を消しておく
        sensorManager.unregisterListener(this);
    }
}
