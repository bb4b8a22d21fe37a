/*
 * Registers with the SensorManager and forwards readings to one OrientationCallback: every event
 * reaches onValues, and onAngleChanged fires only when the first value moves by more than 1 from
 * the previous event.
 */
package app.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationListener implements SensorEventListener {
    private OrientationCallback callback = null;
    private double lastValue = 0.0d;
    private SensorManager sensorManager;

    public interface OrientationCallback {
        void onAngleChanged(double d);

        void onValues(float[] values);
    }

    public OrientationListener(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService("sensor");
    }

    public void startListening(OrientationCallback callback) {
        this.callback = callback;
        // Sensor type and rate are passed as raw numeric constants.
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(3), 3);
    }

    public void stopListening() {
        this.sensorManager.unregisterListener(this);
        this.callback = null;
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent sensorEvent) {
        double d = (double) sensorEvent.values[0];
        OrientationCallback orientationCallback = this.callback;
        // lastValue advances on every event, so slow drift never triggers: 10.0, 10.8, 11.6 give
        // no angle change, while 359.5 to 0.5 differs by 359 and does.
        if (orientationCallback != null && Math.abs(d - this.lastValue) > 1.0d) {
            this.callback.onAngleChanged(d);
        }
        this.lastValue = d;
        // Read again after onAngleChanged, so a callback cleared in between is not invoked.
        OrientationCallback current = this.callback;
        if (current != null) {
            current.onValues(sensorEvent.values);
        }
    }
}
