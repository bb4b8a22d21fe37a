/*
 * Checks that SafeGuardSensor.readValue registers a listener on the proximity sensor, blocks until
 * a reading arrives, and returns that reading. A second read waits for a fresh event instead of
 * returning the earlier value. A helper thread sends each reading only once the listener is
 * registered, since the shadow delivers events only to listeners present at the time.
 */
package app.speech2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeGuardSensorTest {

    @Test
    public void eachReadWaitsForANewReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor guard = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(guard).setName("Safeguard sensor");
        sensors.addSensor(guard);
        SafeGuardSensor sensor = new SafeGuardSensor(context);

        // Far first, then the phone is held to the ear: the second read hears the near reading.
        Thread far = sendOnceListening(sensors, sensor, guard, 5.0f);
        assertEquals(5.0f, sensor.readValue(5000L), 0.0f);
        // Joining here ensures the first reading has been sent before the next read starts, so the
        // second helper waits for a new registration.
        far.join();
        Thread near = sendOnceListening(sensors, sensor, guard, 0.0f);
        assertEquals(0.0f, sensor.readValue(5000L), 0.0f);
        near.join();
    }

    private static Thread sendOnceListening(ShadowSensorManager sensors, SafeGuardSensor listener, Sensor guard, float value) {
        Thread thread = new Thread(() -> {
            long start = System.currentTimeMillis();
            // Yields until readValue has registered. After 5000 ms it gives up without sending
            // anything.
            while (!sensors.hasListener(listener, guard)) {
                if (System.currentTimeMillis() - start > 5000L) {
                    return;
                }
                Thread.yield();
            }
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(guard).setValues(new float[] {value}).build());
        });
        thread.start();
        return thread;
    }
}
