package app.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;

/** The accelerometer shake detector that ShakeCatcher uses on a phone without a sensor hub. */
@RunWith(RobolectricTestRunner.class)
public class ShakeSensorDetectorTest {

    private int shakes;

    @Test
    public void threeStrongSamplesWithinASecondMakeOneShakeAndTheNextIsLockedOut() throws InterruptedException {
        ShakeSensorDetector detector = new ShakeSensorDetector(RuntimeEnvironment.getApplication(), () -> shakes++);
        SensorEvent strong = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {12f, 12f, 8f}).build();
        // The detector reads the wall clock; samples under 240 ms apart are dropped.
        for (int i = 0; i < 6; i++) {
            detector.onSensorChanged(strong);
            Thread.sleep(260);
        }
        // Samples four to six fall in the five seconds after the shake, which keep the count at zero.
        assertEquals(1, shakes);
    }
}
