/*
 * Emits "action_strike" for movements shorter than strikeThresholdMs, which init sets to 2000 ms.
 * onMotionDetect disables the watch and records the start time. onStopDetect calls reportStrike,
 * which measures the elapsed time, emits if it is under the threshold, re-enables the watch and
 * clears the start time. Until init runs the threshold is 0, so no strike can be emitted.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import app.device2.Logger2;

import android.content.Context;

import app.vellanix.VellaNixReading;

import java.util.Calendar;

import motion.MotionListener;

import watchers.Catcher;

public class StrikeWatcher extends Catcher implements MotionListener {
	private static final String TAG = StrikeWatcher.class.getSimpleName();
	private long strikeStartTime = 0;
	private long strikeThresholdMs;
	private boolean stopped = true;

	private void reportStrike() {

		long striked;
		// The lock is reentrant and onStopDetect already holds it, so this nested block does not
		// block; its stopped check repeats the caller's.
		synchronized (this) {
			if(stopped) {
				return;
			}
			striked = System.currentTimeMillis() - strikeStartTime;
			Logger2.debug(TAG, "stopped - striked(ms):"+striked+" threshold:" + strikeThresholdMs);
			//Within 2s
			if(striked<strikeThresholdMs) {
				emit("action_strike", null, Calendar.getInstance().getTimeInMillis());
			}
			getBackupRestorer().enableWatch(this, TAG);
			// Cleared so a stop with no new motion before it cannot emit.
			strikeStartTime = 0;
		}
	}

	@Override
	public int init(Context context) {
		strikeThresholdMs = 2000;
		return 0;
	}

	@Override
	public int start() {
		String tag = TAG;
		Logger2.debug(tag, "start");
		synchronized (this) {
			stopped = false;
		}
		//The start of the operation being detected
		getBackupRestorer().enableWatch(this, tag);
		return 0;
	}

	@Override
	public int stop() {
		Logger2.debug(TAG, "stop");
		synchronized (this) {
			stopped = true;
			getBackupRestorer().removeWatcher(this);
			getBackupRestorer().addWatcher(this);
		}
		return 0;
	}

	@Override
	public void onMotionDetect(VellaNixReading status, float[] info) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			Logger2.debug(TAG, "onMotionDetect");
			//The operation detection watcher is turned off at the start of the operation
			getBackupRestorer().disableWatch(this);
			strikeStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onStopDetect(VellaNixReading stauts) {
		synchronized (this) {
			if(stopped || null == stauts) {
				return;
			}
			Logger2.debug(TAG, "onStopDetect");
			reportStrike();
		}
	}

}
