/*
 * Turns type 6 readings from a VellaNixFacade into shake events: each reading gets a weighted
 * magnitude, readings above the threshold are counted, and once enough arrive close together the
 * listener's onTriggered is called. start subscribes this object as the callback and stop calls
 * readSensorValue, both printing and swallowing RuntimeExceptions. Counts and times live in the
 * instance, while the thresholds are static fields.
 */
package app.shake;

import app.device2.Logger2;

import android.content.Context;

import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixReading;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class ShakeDetector implements ShakeSource, VellaNixCallback {
    public static boolean debugLogging = false;
    public static int shakeThreshold = 15;
    public static int sensitiveThreshold = 12;
    public static int requiredShakes = 2;
    public static int sensitiveRequiredShakes = 2;
    private static final float[] axisWeights = new float[] { 0.6f, 0.4f, 0.1f };

    private final ShakeListener listener;
    private final VellaNixFacade sensorWrapper;

    private int shakeCount;
    private long lastMotionTime;
    private long lastShakeTime;

    public ShakeDetector(Context context, ShakeListener listener) {
        this.sensorWrapper = new VellaNixFacade(context);
        this.listener = listener;

        if (EditionUtility.isNfpEdition(context)) {
            // Because the thresholds are static, this switch applies to every ShakeDetector in the
            // process, not just this one.
            shakeThreshold = sensitiveThreshold;
            requiredShakes = sensitiveRequiredShakes;
        }
    }

    private boolean detectShake(VellaNixReading event) {
        boolean detected = false;
        long now = System.currentTimeMillis();

        if (now < lastShakeTime) {
            // 時間が戻された。
            lastShakeTime = 0;
        }

        // lastMotionTime starts at 0, so the first reading always resets the count; within 5 s of
        // a shake the count is reset on every reading, which blocks a second trigger.
        if (now - lastMotionTime > 2000 || now - lastShakeTime < 5000) {
            // 動き出してから時間がたっていたり、直近(５秒以内)でシェイクが発動されている場合には、リセット。
            shakeCount = 0;
        }

        float degree = 0;
        float[] values = event.getXyz();
        // The weights favour the first axis: (20, 5, 9.8) gives 12 + 2 + 0.98 = 14.98, below 15
        // but above the sensitive threshold of 12.
        degree += Math.abs(values[0]) * axisWeights[0];
        degree += Math.abs(values[1]) * axisWeights[1];
        degree += Math.abs(values[2]) * axisWeights[2];

        if (debugLogging) {
            // デバッグ時のみログ出力
            Logger2.debug("shake", "degree " + degree + ", " + shakeCount + ", " + (now - lastMotionTime) + ", " + (now - lastShakeTime));
        }

        if (degree > shakeThreshold) {
            lastMotionTime = now;

            // Post-increment means the comparison sees the old count, so with requiredShakes at 2
            // the third over-threshold reading triggers.
            if (shakeCount++ >= requiredShakes) {
                shakeCount = 0;
                lastShakeTime = now;
                detected = true;
            }
        }

        return detected;
    }

    @Override
    public void onVellaNixChanged(VellaNixReading reading) {
        int type = reading.getType();
        if (6 != type) {
            return;
        }
        if (detectShake(reading)) {
            listener.onTriggered();
        }
    }

    @Override
    public void start() {
        try {
            sensorWrapper.readSensorData(this, 6, 240L, 5_000L);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            sensorWrapper.readSensorValue(this, 6);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
