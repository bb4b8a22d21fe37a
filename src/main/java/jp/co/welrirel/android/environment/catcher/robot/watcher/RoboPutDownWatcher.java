/*
 * Detects that the device was set down and emits "action_putdown" with an orientation of
 * "horizontal_belly", "horizontal_back" or "vertical". A motion callback disables the motion
 * watch, resets the tilt and history state and starts accelerometer and magnetometer listening
 * under a wake lock. During the motion each sample records a vertical linear-acceleration value
 * and checks for tilt. On the stop callback listening ends. If the last ten recorded values are
 * steady enough, the counts are zeroed and listening restarts, now classifying each sample until
 * one count reaches 30. Every finished path unregisters the sensors and re-enables the motion
 * watch for the next cycle.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;

import app.vellanix.VellaNixReading;

import obnovia.ObnoViaFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import app.device2.Logger2;

import motion.MotionListener;

import watchers.Catcher;

public class RoboPutDownWatcher extends Catcher implements MotionListener,
		SensorEventListener {
	private static final String TAG = RoboPutDownWatcher.class.getSimpleName();
	/**
	 * Integer poses accepted by isPoseValid, filled by the static block; only the emit depends on
	 * them, while counting and resets happen regardless.
	 */
	private static final ArrayList validPoses = new ArrayList();
	private SensorManager sensorManager;
	private PowerManager.WakeLock wakeLock;
	private int tiltThreshold;
	private int horizontalCountThreshold;
	private int backCountThreshold;
	private int verticalCountThreshold;
	private int unstableCountThreshold;
	/**
	 * Each count starts at 31, one past its threshold of 30. evaluateSensors fires only on
	 * equality, so a count above its threshold never fires until resetCounts zeroes it.
	 */
	private int bellyCount = 31, backCount = 31, expiredCount = 31, verticalCount = 31;
	private boolean tilted = false;
	private boolean detecting = false;
	private ObnoViaFacade poseDetector;
	private boolean accelRegistered, magneticRegistered;
	private final float[] rotationMatrix = new float[16];
	private final float[] orientation = new float[3];
	private final float[] lowPassGravity = new float[3];
	private int horizontalMargin,frontMargin,backMargin;
	/**
	 * MIN_VALUE marks that no base is set yet; checkTilt takes the first pitch seen after a motion
	 * as the base.
	 */
	private int tiltBaseDeg = Integer.MIN_VALUE;
	private float unstableMargin;
	private float[] gravity, geomagnetic;
	/**
	 * The newest value sits at the head, because push adds and pop removes at the front.
	 */
	private LinkedList<Float> gravityHistory;
	private boolean stopped = true;

	static {
		//Register effective poses
		validPoses.addAll(Arrays.asList(0, 256, 1, 257, 519, 2, 3));
	}

	private void sendPutDownEvent(String orientation) {
		Logger2.debug(TAG, "sendWatcherEvent type:["+orientation+"]");
		Bundle by = new Bundle();
		by.putString("orientation", orientation);
		emit("action_putdown", by, Calendar.getInstance().getTimeInMillis());
	}

	private synchronized void setTiltBaseDeg(int tiltBaseDeg) {
		this.tiltBaseDeg = tiltBaseDeg;
	}

	private synchronized void setTilted(boolean tilted) {
		this.tilted = tilted;
	}

	private void setDetecting(boolean detecting) {
		this.detecting = detecting;
	}

	/**
	 * Zeroes all four counts, so each pose needs 30 matching samples. The counts are not reset
	 * when a different pose is seen, so the matching samples need not be consecutive.
	 */
	private synchronized void resetCounts() {
		bellyCount = 0;
		backCount = 0;
		verticalCount = 0;
		expiredCount = 0;
	}

	/**
	 * Acquires the wake lock before registering; unregisterSensors does the matching release.
	 */
	private synchronized void registerSensors() {
		//Keep the device awake while the sensors are listened to
		acquireWakeLock();

		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// If no sensor of a type exists, its flag stays false and isSampleReady never lets a
		// sample through.
		for(Sensor sensor: sensors) {
			if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				magneticRegistered = true;
			}
			if(sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				accelRegistered = true;
			}
		}
	}

	/**
	 * Sets each count one past its threshold so the equality checks in evaluateSensors cannot
	 * match again before resetCounts.
	 */
	private void resetCounters() {
		bellyCount = horizontalCountThreshold+1;
		backCount = backCountThreshold+1;
		verticalCount = verticalCountThreshold+1;
		expiredCount = horizontalCountThreshold+1;
	}

	private void unregisterSensors() {
		//Unregister sensor listening
		if(null != sensorManager) {
			sensorManager.unregisterListener(this);
		}
		if(magneticRegistered || accelRegistered) {
			magneticRegistered = false;
			accelRegistered = false;
		}
		releaseWakeLock();
	}

	private synchronized void acquireWakeLock() {
		if(null != wakeLock) {
			wakeLock.acquire();
		}
	}

	/**
	 * Returns true for every sample while a motion is in progress, so no pose is classified until
	 * onStopDetect clears detecting.
	 */
	private boolean checkForWaitingStop() {
		if(!isDetecting()) {
			return false;
		} if(!isTilted()) {
			// Tilt is checked until the first one is found; after that, tilted stays true until
			// the next motion.
			if(checkTilt(rotationMatrix, gravity, geomagnetic, orientation)) {
				Logger2.debug(TAG, "checkForWaitingStop() tilt detected.");
				setTilted(true);
			}
		}
		float grav = computeGravityComponent();
		gravityHistory.push(grav);
		//Process to stop collecting gravity
		if(300 < gravityHistory.size()) {
			Logger2.debug(TAG, "checkForWaitingStop() stop recording gravity.");
			//Stop sensor listening
			unregisterSensors();
			// More than 300 values ends listening for this motion. The history is kept, so
			// onStopDetect can still analyse it.
			getBackupRestorer().removeWatcher(this);
			//Start sensing the motion for the next cycle
			getBackupRestorer().enableWatch(this, TAG);
		}
		return true;
	}

	/**
	 * Once stop() has run, the next sample ends listening and leaves every count past its
	 * threshold.
	 */
	private boolean checkStopped() {
		if(!stopped) {
			return false;
		}
		expiredCount = horizontalCountThreshold;
		resetCounters();
		unregisterSensors();
		return true;
	}

	private boolean isPoseValid() {
		//Check posture
		int pose = poseDetector.getPose();
		Logger2.debug(TAG, "checkPose: " + pose);
		if(!validPoses.contains(pose))
			return false;
		return true;
	}

	/**
	 * Pops the ten newest values and compares each one with the one before it, giving nine
	 * differences; each difference above unstableMargin (0.2) counts as unstable. For example the
	 * values 1.0, 1.1 and 1.5 give differences of 0.1 and 0.4, so one is unstable. The ten values
	 * leave the history, and the caller makes sure at least ten exist.
	 */
	private int countUnstableSamples() {

		//Check the stability of sensor data
		int unstableCount = 0;
		float lastGrav= 0.0f;
		int iteration = 0;
		final int sampleSize = 10;
		while(sampleSize > iteration++) {
			//Get one item of data
			float currentGrav = gravityHistory.pop();
			//Skip the first sample
			if(iteration != 1) {
				//Difference between this sample and the last one
				float gravSpread = Math.abs(currentGrav - lastGrav);
				Logger2.debug(TAG, String.format("countUnstableCount() diff:[%.2f]",gravSpread));
				//Count the number of unevenly dispersed data
				if(unstableMargin < gravSpread) {
					unstableCount++;
				}
			}
			lastGrav = currentGrav;
		}
		//Running analysis result
		Logger2.debug(TAG, "countUnstableCount: " + unstableCount);
		return unstableCount;
	}

	private synchronized int getTiltBaseDeg() {
		return tiltBaseDeg;
	}

	/**
	 * Returns 2 when the absolute pitch is 15 degrees or more; otherwise it returns 1 when the
	 * absolute roll is under 90 degrees and 0 if not. For example a pitch of -0.1 rad floors to
	 * -6, which is under 15 in absolute value. A roll of 3.0 rad gives 171, so the result is 0,
	 * back.
	 */
	private int getHorizontalPose() {
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
		SensorManager.getOrientation(rotationMatrix, orientation);
		int degY = Math.abs(radiansToDegrees(orientation[1]));
		Logger2.debug(TAG, "isPutHorizontally degY:"+ degY+" margin:"+ horizontalMargin +" hCntThreshold:" + horizontalCountThreshold);
		int degZ = Math.abs(radiansToDegrees(orientation[2]));
		Logger2.debug(TAG, "isPutHorizontally degZ:"+ degZ);
		if(degY >= horizontalMargin) {
			return 2;
		}
		if(degZ<90) {
			//Horizontal on belly
			return 1;	
		}
		//Horizontal to the back
		return 0;
	}

	/**
	 * Uses the signed pitch. With an absolute roll of 90 or less, the pitch must lie in [-90,
	 * frontMargin-90), which is [-90, -65); otherwise it must lie in [-90, -73). For example a
	 * pitch of -80 with a roll of 10 gives true.
	 */
	private boolean isPutVertically() {
		//Angles for each sensor can be obtained using SensorManager.getOrientation ().
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
		//Azimuth, pitch and roll from the rotation matrix
		SensorManager.getOrientation(rotationMatrix, orientation);

		int degY = radiansToDegrees(orientation[1]);
		int degZ = radiansToDegrees(orientation[2]);
		Logger2.debug(TAG, "isPutVertically degY:"+degY+" degZ:"+degZ+" frontmargin:"+frontMargin+" backmargin:" +backMargin +  " vCntThreshold:" + verticalCountThreshold);
		if(Math.abs(degZ)<=90){
			if((-90) <= degY && degY < frontMargin - 90) {
				return true;
			}
		}else{
			if((-90) <= degY && degY < backMargin - 90) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Samples count only while both sensors are registered; one still queued after
	 * unregisterSensors is dropped.
	 */
	private synchronized boolean isSampleReady() {
		return accelRegistered && magneticRegistered;
	}

	private synchronized boolean isTilted() {
		return tilted;
	}

	/**
	 * Compares absolute pitch angles, and the first call after a motion sets the base. For example
	 * a base of 10 and a later pitch of 17 give a diff of 7 > 6, so the device counts as tilted; a
	 * pitch of 16 gives 6, which is not greater.
	 */
	private boolean checkTilt(float[] rotationMatrix, float[] gravity, float[] geomagnetic, float[] orientation) {
		//Get Pitch
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
        SensorManager.getOrientation(rotationMatrix,orientation);
        int degX = Math.abs(radiansToDegrees(orientation[1]));

		if(Integer.MIN_VALUE == getTiltBaseDeg()) {
			setTiltBaseDeg(degX);
		}

		int diff = Math.abs(degX-getTiltBaseDeg());
		Logger2.debug(TAG, "isTilted diff:"+diff+" tiltedDeg:"+tiltThreshold);
		return diff>tiltThreshold;
	}

	private boolean isDetecting() {
		return detecting;	
	}

	/**
	 * The order matters: the stop check comes first, then recording during motion, then
	 * classification, so each sample moves at most one count. The vertical test runs only when
	 * getHorizontalPose returns 2.
	 */
	private synchronized void evaluateSensors() {
		if(checkStopped()) {
			return;
		}
		if(checkForWaitingStop()) {
			return;
		}
		int hPose = getHorizontalPose();
		if(hPose == 1) {
			bellyCount++;
			if(bellyCount == horizontalCountThreshold) {
				if(isPoseValid()) {
					sendPutDownEvent("horizontal_belly");
				}
				resetCounters();
				unregisterSensors();
				getBackupRestorer().enableWatch(this, TAG);
			}
		}else if(hPose == 0){
			backCount++;
			if(backCount == backCountThreshold){
				if(isPoseValid()){
					sendPutDownEvent("horizontal_back");
				}
				resetCounters();
				unregisterSensors();
				getBackupRestorer().enableWatch(this, TAG);
			}
		}else if(isPutVertically()) {
			verticalCount++;
			if(verticalCount == verticalCountThreshold) {
				// A vertical put-down also needs a tilt to have been seen during the motion.
				if(isPoseValid() && isTilted()) {
					//If it is held vertically, the front-rear distinction is not made
					sendPutDownEvent("vertical");
				}
				resetCounters();
				unregisterSensors();
				getBackupRestorer().enableWatch(this, TAG);
			}
		} else {
			expiredCount++;
			// For example 30 samples that are neither horizontal nor vertical end the cycle with
			// no event.
			if(expiredCount == horizontalCountThreshold) {
				resetCounters();
				unregisterSensors();
				//Start from the next movement
				getBackupRestorer().enableWatch(this, TAG);
				Logger2.debug(TAG, "Expired! terminal is not horizontal and vertical.");
			}
		}
	}

	/**
	 * Uses floor, so negative angles round down: -0.1 rad (-5.73 degrees) gives -6, while 0.1 rad
	 * (5.73 degrees) gives 5.
	 */
	private int radiansToDegrees(float orientation) {
		return (int)Math.floor(Math.toDegrees(orientation));
	}

	/**
	 * Releases only when the lock is held, so a second unregisterSensors does not release again.
	 */
	private synchronized void releaseWakeLock() {
		if(wakeLock == null) {
			return;
		}
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public synchronized void onMotionDetect(VellaNixReading status, float[] info) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			Logger2.debug(TAG, "onMotionDetect");
			//If a Motion is detected, the watcher is turned off and restarts after the pose is evaluated
			getBackupRestorer().disableWatch(this);
			//Motion start flag ON
			setDetecting(true);
			//Change flag
			setTilted(false);
			// Clearing the base lets checkTilt measure tilt against the first pitch of this
			// motion.
			setTiltBaseDeg(Integer.MIN_VALUE);
			//Completely rebuilds Gravity statistic information
			gravityHistory.clear();
			//Initial value of smoothing filter
			lowPassGravity[0] = 0.0f;
			lowPassGravity[1] = 0.0f;
			lowPassGravity[2] = 0.0f;
			//Motion-related processing
			registerSensors();
		}
	}

	/**
	 * With fewer than ten values, or with four or more unstable differences, the watcher goes back
	 * to waiting for motion with no event. Otherwise listening restarts in classification mode
	 * with all counts at zero.
	 */
	@Override
	public synchronized void onStopDetect(VellaNixReading status) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			String tag = TAG;
			Logger2.debug(TAG, "onStopDetect");
			//Stop sensor listening after Stop
			unregisterSensors();
			//Stop motion start
			setDetecting(false); 
			//Check if enough data has been acquired
			if(gravityHistory.size() >= 10) {
				//Execute sample stability analysis
				int unstableSamples = countUnstableSamples();
				//Keep evaluating the pose if the samples are stable
				if(unstableSamples < unstableCountThreshold) {
					// resetCounts must run before registerSensors so the first classified sample
					// brings its count to 1.
					resetCounts();
					registerSensors();
					return;
				}
			}
			//Make the move watcher
			getBackupRestorer().enableWatch(this, tag);
			Logger2.debug(TAG, "sendEvent is not accepted.");	
		}
		
	}

	@Override
	public int init(Context context) {
		Logger2.debug(TAG, "init");
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		poseDetector = new ObnoViaFacade(context);
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		gravityHistory = new LinkedList<>();

		// Margins and the tilt threshold are in degrees and the count thresholds in samples; they
		// are read by getHorizontalPose, isPutVertically, checkTilt and countUnstableSamples.
		horizontalMargin = 15;
		frontMargin = 25;
		backMargin = 17;
		tiltThreshold = 6;
		horizontalCountThreshold = 30;
		backCountThreshold = 30;
		verticalCountThreshold = 30;
		unstableCountThreshold = 4;
		unstableMargin = 0.2f;
		return 0;
	}

	@Override
	public int start() {
		String tag = TAG;
		Logger2.debug(tag, "start");
		synchronized (this) {
			stopped = false;
		}
		//Watcher start
		getBackupRestorer().enableWatch(this, tag);
		return 0;
	}

	/**
	 * stop only sets the flag; sensors that are still registered are released by checkStopped on
	 * the next sample.
	 */
	@Override
	public int stop() {
		Logger2.debug(TAG, "stop");
		synchronized (this) {
			stopped = true;
			getBackupRestorer().addWatcher(this);
			getBackupRestorer().removeWatcher(this);
		}
		return 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor s = event.sensor;
		int type;
		type = s.getType();
		if(type != Sensor.TYPE_MAGNETIC_FIELD &&
			type != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		if(type == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		} else {
			gravity = event.values.clone();
		}
		// Both arrays must have had one reading. Neither is ever cleared, so they keep their last
		// values across cycles.
		if(null == geomagnetic || null == gravity) {
			return;
		}
		if(!isSampleReady()) {
			return;
		}
		evaluateSensors();
	}

	/**
	 * Weight given to the previous filtered value; the remaining 0.2 goes to the new sample.
	 */
	final float alpha = 0.8f;
	//Return the component of the linear acceleration along the vertical axis of the terminal
	public float computeGravityComponent() {
		//Rotation matrix
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
		SensorManager.getOrientation(rotationMatrix, orientation);

		//0: azimuth, 1: pitch, 2: roll
		//Remove only the gravitational acceleration component from acceleration using the Low Pass Filter
		//.8 * last gravity values + (1 - 0.8) * current value.
		this.lowPassGravity[0] = alpha * this.lowPassGravity[0] + (1f - alpha) * this.gravity[0];
		this.lowPassGravity[1] = alpha * this.lowPassGravity[1] + (1f - alpha) * this.gravity[1];
		this.lowPassGravity[2] = alpha * this.lowPassGravity[2] + (1f - alpha) * this.gravity[2];
		//Remove gravity from the original sensor.
		float[] linear = new float[3];
		linear[0] = this.gravity[0] - this.lowPassGravity[0];
		linear[1] = this.gravity[1] - this.lowPassGravity[1];
		linear[2] = this.gravity[2] - this.lowPassGravity[2];
		//Rotate the linear acceleration back by pitch and roll
		int py = radiansToDegrees(orientation[1]);
		int pz = radiansToDegrees(orientation[2]);
		// The angles pass through floored whole degrees first, so the rotation uses 1-degree
		// steps.
		double yRad = Math.toRadians(-py);
		double zRad = Math.toRadians(-pz);
		double ySin = Math.sin(yRad);
		double zSin = Math.sin(zRad);
		double yCos = Math.cos(yRad);
		double zCos = Math.cos(zRad);
		
		//Take out the Z component of the rotated vector
		return (float)((-linear[0]*yCos*zSin)+(linear[1]*ySin*zCos)+(linear[2]*yCos*zCos));
	}

}
