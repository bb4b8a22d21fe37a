/*
 * Detects that the device has been turned over, using orientation computed from the accelerometer
 * and magnetic sensors. A motion callback with a non-null reading, received while not stopped,
 * acquires the wake lock and registers both sensor types at UI rate. Each later sensor event
 * recomputes pitch and counts it as upside down when it lies strictly between 45 and 135 degrees.
 * Five such readings emit "action_upsidedown", while 333 other readings end the check without an
 * event; either way the sensors are unregistered, watching is re-enabled and the wake lock
 * released. The stop-detect callback does nothing.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import app.device2.Logger2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import app.vellanix.VellaNixReading;

import java.util.Calendar;
import java.util.List;

import motion.MotionListener;
import watchers.Catcher;

/**
 * 逆さま状態を検出するWatcher
 */
public class UpsideDownWatcher extends Catcher implements SensorEventListener, MotionListener {
	//ログ用
    private static final String TAG = "UpsideDownWatcher";

    private SensorManager sensorManager;
    private float[] accelerometerValues;// 加速度センサーの値
	private float[] magneticValues;// 地磁気センサーの値

	private PowerManager.WakeLock wakeLock;

	private boolean magneticRegistered;
	private boolean accelerometerRegistered;


    //判定用の設定値
    private static final int DEFAULT_UPSIDEDOWNCNT_THRESHOLD_TRUE = 5 + 1;
    /**
     * Both defaults are stored as limit+1 so they can seed the counters one past the limit; init
     * subtracts 1 to get the limits 5 and 333.
     */
    private static final int DEFAULT_UPSIDEDOWNCNT_THRESHOLD_FALSE = 333 + 1;

    private static final int DEFAULT_DEG_THRESHOLD = 45;

    private int upsideDownThresholdTrue;
    private int upsideDownThresholdFalse;
    private int degThreshold;

    private int upsideDownCount = DEFAULT_UPSIDEDOWNCNT_THRESHOLD_TRUE;
    private int normalCount = DEFAULT_UPSIDEDOWNCNT_THRESHOLD_FALSE;

	private final float[] rotationMatrix = new float[16];
	private final float[] orientationAngles = new float[3];


	private boolean stopped = true;

    @Override
    public int init(Context ctx) {
    	Logger2.debug(TAG, "init()");
    	degThreshold = DEFAULT_DEG_THRESHOLD;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                .getName());
        // With reference counting off, one release undoes any number of acquire calls, so repeated
        // onMotionDetect acquires are cleared by a single release.
        wakeLock.setReferenceCounted(false);

        upsideDownThresholdTrue = DEFAULT_UPSIDEDOWNCNT_THRESHOLD_TRUE - 1;
        upsideDownThresholdFalse = DEFAULT_UPSIDEDOWNCNT_THRESHOLD_FALSE - 1;

        return 0;
    }

    @Override
    public int start() {
    	Logger2.debug(TAG, "start()");
    	synchronized (this) {
    		stopped = false;
		}
    	getBackupRestorer().enableWatch(this, TAG);
    	return 0;

    }

    @Override
    public int stop() {
    	Logger2.debug(TAG, "stop()");
    	synchronized (this) {
    		stopped = true;
	    	// Stop only raises the flag and removes the watcher; registered sensors are torn down
	    	// by the next evaluateSensors call that sees stopped.
	    	getBackupRestorer().removeWatcher(this);
		}
    	return 0;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
		final int type = event.sensor.getType();
    	Logger2.debug(TAG, "onSensorChanged type:[" + type + "]");
		if (type != Sensor.TYPE_MAGNETIC_FIELD
				&& type != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values.clone();
		} else {
			accelerometerValues = event.values.clone();
		}
		// Orientation needs both vectors, so nothing is evaluated until each sensor type has
		// reported once.
		if (magneticValues != null && accelerometerValues != null) {
			evaluateSensors();
		}
    }

    private void evaluateSensors() {
    	synchronized (this) {
	    	if (stopped) {
	    		normalCount = upsideDownThresholdFalse;
	    		stopSensor();
	    		wakeLock.release();
	    		return;
	    	}
	    	if (isUpsideDown(rotationMatrix, accelerometerValues, magneticValues, orientationAngles)) {
	    		// Counts are cumulative rather than consecutive, so scattered upside-down readings
	    		// still add up to the limit of 5.
	    		upsideDownCount++;
	    		if (upsideDownCount == upsideDownThresholdTrue) {
	    			final String type = "action_upsidedown"; // 逆さま
			        final long time = Calendar.getInstance().getTimeInMillis();
			        emit(type, null, time);
			        stopSensor();
			        getBackupRestorer().enableWatch(this, TAG);
			        wakeLock.release();
	    		}
	    	} else {
	    		normalCount++;
	    		if (normalCount == upsideDownThresholdFalse) {
	    			stopSensor();
			        getBackupRestorer().enableWatch(this, TAG);
			        wakeLock.release();
	    		}
	    	}
    	}
    }

    private boolean isUpsideDown(float[] rotationMatrix, float[] accelerometerValues, float[] magneticValues, float[] orientationAngles) {
		SensorManager.getRotationMatrix(rotationMatrix, null,
				accelerometerValues, magneticValues);
		SensorManager.getOrientation(rotationMatrix, orientationAngles);

		// Only the pitch at index 1 decides; the other two angles are just logged.
		final int xDeg = radiansToDegrees(orientationAngles[0]);
		final int yDeg = radiansToDegrees(orientationAngles[1]);
		final int zDeg = radiansToDegrees(orientationAngles[2]);

		boolean ret = false;
		// Example: pitch 1.0 rad is 57.29 degrees, floored to 57 and inside (45, 135), so upside
		// down; 0.7 rad floors to 40 and is not.
		if (90 - degThreshold < yDeg && yDeg < 90 + degThreshold) {
			ret = true;
		}

    	Logger2.debug(TAG, "isUpsideDown() xDeg:[" + xDeg + "] yDeg:[" + yDeg + "] zDeg:[" + zDeg + "]");
    	Logger2.debug(TAG, "isUpsideDown() threashold:[" + upsideDownThresholdTrue +"," + upsideDownThresholdFalse + "]");
    	Logger2.debug(TAG, "isUpsideDown() degThreashold:[" + degThreshold + "] ret:[" + ret + "] true:[" + upsideDownCount + "] false:[" + normalCount + "]");
    	return ret;

    }

    private int radiansToDegrees(float rad) {
		return (int) Math.floor(Math.toDegrees(rad));
	}

    @Override
    public void onStopDetect(VellaNixReading reading) {
    }

    @Override
    public void onMotionDetect(VellaNixReading reading, float gamma[]) {
    	synchronized (this) {
			if (stopped) return;
	    	if (reading == null) return;
	    	Logger2.debug(TAG, "onMotionDetect");
			// The reading's values are not inspected, and a repeated call registers again and
			// zeroes both counts, restarting the evaluation.
			wakeLock.acquire();
	    	startSensor();
		}
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}


    private synchronized void startSensor() {
    	Logger2.debug(TAG, "startSensor");
    	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    	upsideDownCount = 0;
    	normalCount = 0;
        // 方位センサーと加速度センサーを登録
		for (Sensor sensor : sensors) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_UI);
				magneticRegistered = true;
			}
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_UI);
				accelerometerRegistered = true;
			}
		}
    }

    private void stopSensor() {
    	Logger2.debug(TAG, "stopSensor");
    	if (sensorManager != null)
			sensorManager.unregisterListener(this);
		if (magneticRegistered || accelerometerRegistered) {
			magneticRegistered = false;
			accelerometerRegistered = false;
		}
		// Limit+1 parks the counters at 6 and 334; since they only grow, neither == check fires
		// until startSensor resets them to 0.
		upsideDownCount = upsideDownThresholdTrue + 1;
		normalCount = upsideDownThresholdFalse + 1;
    }

}
