/*
 * Detects a tumble in two stages. A motion callback whose second axis value lies strictly between
 * lowerGthreshold and upperGthreshold starts accelerometer-only sampling, and the samples are
 * grouped into three-reading windows. A still window followed later by a strong-motion window sets
 * the two phase flags. If the stop callback then arrives within timeThreshold milliseconds and
 * both flags are set, accelerometer and magnetic sensors are registered and pitch readings are
 * counted, emitting "action_tumble" when 15 near-level readings come before 15 others. The ending
 * paths unregister sensors and release the wake lock, and unless stopped they hand watching back
 * through getBackupRestorer().enableWatch.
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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import motion.MotionListener;
import watchers.Catcher;

public class TumbleWatcher extends Catcher implements SensorEventListener, MotionListener {

	private static final String TAG = "TumbleWatcher";
	private long timeThreshold;
	private int horizontalCntThreshold;// 水平とみなす閾値
	/**
	 * Starts at 16, one past the threshold of 15, so the == checks in processSensorData cannot
	 * fire until startSensorUpdates zeroes it.
	 */
	private int horizontalCount = 16;
	private int nonHorizontalCount = 16;
	private int horizontalMargin;// 水平とみなす角度のマージン
	private final float[] rotationMatrix = new float[16];
	private final float[] orientationAngles = new float[3];
	private float[] accelerometerValues;// 加速度センサーの値
	private float[] magneticValues;// 地磁気センサーの値
	private SensorManager sensorManager;
	private float upperGthreshold;
	private float lowerGthreshold;
	private boolean stopped = true;

	private PowerManager.WakeLock wakeLock;

	private boolean magneticRegistered;
	private boolean accelerometerRegistered;
	private long startTime = 0;
	/**
	 * True from a qualifying onMotionDetect until onStopDetect; while set, sensor events feed the
	 * phase flags instead of the pitch counters.
	 */
	private boolean detecting;
	private boolean flatPhase = false;
	private boolean tumblePhase = false;
	// accelerometer values
	private final BlockingQueue accelHistory = new ArrayBlockingQueue(3);


	@Override
	public int init(Context ctx) {
		sensorManager = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                .getName());

        timeThreshold = 2500;
		horizontalCntThreshold = 15;
		horizontalMargin = 15;
		upperGthreshold = 10;
		lowerGthreshold = 8;

		return 0;
	}

	
	@Override
	public int start() {
		synchronized (this) {
			stopped = false;
		}
		getBackupRestorer().enableWatch(this, TAG);
		return 0;
	}

	
	@Override
	public int stop() {
		synchronized (this) {
			// Stop only raises the flag; sensors and the wake lock are released by the next
			// callback that sees it.
			stopped = true;
			getBackupRestorer().addWatcher(this);
			getBackupRestorer().removeWatcher(this);
		}
		return 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final int type = event.sensor.getType();
		Logger2.debug(TAG, "onSensorChanged type:[" + type + "]");
		Logger2.debug(TAG, "onSensorChanged mHorizontalCntThreshold:"
				+ horizontalCntThreshold + " mHorizontalMargin:"
				+ horizontalMargin + " mUpperGthreshold:" + upperGthreshold
				+ " mLowerGthreshold:" + lowerGthreshold);

		if (type != Sensor.TYPE_MAGNETIC_FIELD
				&& type != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values.clone();
		} else {
			accelerometerValues = event.values.clone();
			// The queue holds at most three samples, and when it is full, offer fails and the
			// queue is cleared, dropping this sample too: samples 1 to 3 form a window, sample 4
			// is lost, and samples 5 to 7 form the next.
			if (!accelHistory.offer(event.values.clone())) {
				accelHistory.clear();
			}
		}
		processSensorData();
	}

	private boolean hasStrongMotion() {
		return 16 < averageMagnitude(accelHistory);
	}
	
	private boolean isStill(){
		return averageMagnitude(accelHistory) < 4;
	}
	  
	private void resetState() {
		flatPhase = false;
		tumblePhase = false;
	}

	private int getPitchDegrees() {
		// Needs both the accelerometer and magnetic values to be non-null; index 1 of
		// getOrientation is pitch in radians.
		SensorManager.getRotationMatrix(rotationMatrix, null,
				accelerometerValues, magneticValues);
		SensorManager.getOrientation(rotationMatrix, orientationAngles);
		return Math.abs(radiansToDegrees(orientationAngles[1]));
	}

	private static float averageMagnitude(Queue queue) {
		double sum = 0;
		Iterator it = queue.iterator();
		while(it.hasNext()) {
			float[] a = (float[]) it.next();
			sum += Math.sqrt(Math.pow(a[0], 2) + Math.pow(a[1], 2) + Math.pow(a[2], 2));
		}
		// Divides by 3 whatever the queue size, so callers use it only on a full window; e.g.
		// magnitudes 2, 3 and 5 average 3.33, which counts as still.
		sum /= 3;
		return (float) sum;
	}

	private boolean isHorizontal() {
		// Example: pitch 0.2 rad is 11.46 degrees, floored to 11, which is under 15 and so
		// horizontal; -0.3 rad floors to -18, abs 18, which is not.
		return getPitchDegrees() < horizontalMargin;
	}


	private boolean isDetecting() {
		return detecting;
	}

	private void setDetecting(boolean detecting) {
		this.detecting = detecting;
	}

	private synchronized void processSensorData() {
		if (stopped) {
			resetState();
			unregisterSensors();
			wakeLock.release();
			return;
		}
		if (!isDetecting()) {
			if (magneticValues == null || accelerometerValues == null) return;
			if (isHorizontal()) {
				// The two counters grow independently rather than as a run; whichever reaches 15
				// first after startSensorUpdates decides, and unregisterSensors then pushes both
				// past 15 so late events cannot emit again.
				horizontalCount++;
				if (horizontalCount ==  horizontalCntThreshold) {
					// 横転確定
					final long tim = Calendar.getInstance().getTimeInMillis();
					emit("action_tumble", null, tim);
					resetState();
					unregisterSensors();
					getBackupRestorer().enableWatch(this, TAG);
					wakeLock.release();

				}
			} else {
				nonHorizontalCount++;
				if(nonHorizontalCount == horizontalCntThreshold){
					resetState();
					unregisterSensors();
					getBackupRestorer().enableWatch(this, TAG);
					wakeLock.release();

						
				}
			}
		} else {
			// Phases are judged only on a full window, and the else-if order means a still window
			// (average under 4) must come before a strong one (over 16); once tumblePhase is set,
			// neither flag changes until resetState.
			if (accelHistory.size() == 3) {
				if (!flatPhase && isStill()) {
					flatPhase = true;
				} else if (flatPhase && !tumblePhase && hasStrongMotion()) {
					tumblePhase =  true;
				}
			}
		}
	}

	private int radiansToDegrees(float rad) {
		return (int) Math.floor(Math.toDegrees(rad));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}

	@Override
	public void onMotionDetect(VellaNixReading reading, float[] values) {
		synchronized (this) {
			if (stopped) {
				resetState();
				unregisterSensors();
				wakeLock.release();
				return;
			}
			if (reading == null) return;
			// With init's values the second component must lie strictly inside (8, 10): for
			// example, 9.5 starts detection, while 10 or 7.9 hands watching back.
			float[] xyz = reading.getXyz();
			// 自機動作を検出した場合
			if (lowerGthreshold < xyz[1] && xyz[1] < upperGthreshold) {
				startTime = System.currentTimeMillis();
				wakeLock.acquire();
				registerAccelerometer();
				setDetecting(true);
				getBackupRestorer().disableWatch(this);
			} else {
				
				getBackupRestorer().enableWatch(this, TAG);

			}
		}
	}

	@Override
	public void onStopDetect(VellaNixReading reading) {
		synchronized (this) {
			setDetecting(false);
			accelHistory.clear();
			unregisterSensors();
			wakeLock.release();
			if (stopped) {
				resetState();
				if (wakeLock.isHeld()) wakeLock.release();
				return;
			}
			if (reading == null) return;
			Logger2.debug(TAG, "onStopDetect timeThreshold:" + timeThreshold);
			// Example: a stop 3000 ms after startTime exceeds 2500 and discards the phases even if
			// both were seen.
			if (System.currentTimeMillis() - startTime > timeThreshold) {
				getBackupRestorer().enableWatch(this, TAG);
				resetState();
			} else if (flatPhase && tumblePhase) {
				wakeLock.acquire();
				startSensorUpdates();
			} else {
				resetState();
				unregisterSensors();
				getBackupRestorer().enableWatch(this, TAG);
			}
		}
	}


	// 加速度センサーと方位センサーを停止し、水平もしくは垂直の検出カウントをリセットする
	private void unregisterSensors() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		if (magneticRegistered || accelerometerRegistered) {
			magneticRegistered = false;
			accelerometerRegistered = false;
		}
		// threshold+1 parks both counters, because they only grow and so never equal 15 until
		// startSensorUpdates sets them to 0.
		horizontalCount = horizontalCntThreshold + 1;
		nonHorizontalCount = horizontalCntThreshold + 1;
	}

	// 方位センサーと加速度センサーを登録し、検出カウントを0にする
	private synchronized void startSensorUpdates() {
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		horizontalCount = 0;
		nonHorizontalCount = 0;
		// 方位センサーと加速度センサーを登録
		for (Sensor sensor : sensors) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_FASTEST);
				magneticRegistered = true;
			}
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_FASTEST);
				accelerometerRegistered = true;
			}
		}
	}



	// 加速度センサーのみを登録する
	private synchronized void registerAccelerometer() {
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		accelerometerRegistered = true;
	}


}
