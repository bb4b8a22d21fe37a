/*
 * Emits "action_poke" when a movement lasts under two seconds. A motion callback disables the
 * watch and records the time. The matching stop callback compares the elapsed time, emits if it is
 * short, then re-enables the watch and clears the time. Callbacks are ignored before start and
 * after stop.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import app.device2.Logger2;

import android.content.Context;

import app.vellanix.VellaNixReading;

import java.util.Calendar;

import motion.MotionListener;

import watchers.Catcher;

public class PokeWatcher extends Catcher implements MotionListener {
	private static final String TAG = PokeWatcher.class.getSimpleName();
	private long motionTime = 0;
	private boolean stopped = true;

	@Override
	public int init(Context context) {
		return 0;
	}

	@Override
	public int start() {
		Logger2.debug(TAG, "start");
		synchronized (this) {
			stopped = false;
		}
		getBackupRestorer().enableWatch(this, TAG);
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
			//If a Motion is detected, the watcher is turned off and restarts when the motion stops
			getBackupRestorer().disableWatch(this);
			motionTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onStopDetect(VellaNixReading status) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			Logger2.debug(TAG, "onStopDetect");
			Logger2.debug(TAG, "stopped - striked(ms):"+(System.currentTimeMillis()-motionTime));
			// For example a motion at 5 000 and a stop at 6 200 give 1 200 < 2000, so the event is
			// emitted. A stop with motionTime still 0 gives a huge gap and emits nothing.
			if(System.currentTimeMillis()-motionTime < 2000 ) {
				String ev = "action_poke";
				emit(ev, null, Calendar.getInstance().getTimeInMillis());
			}
			getBackupRestorer().enableWatch(this, TAG);
			// Cleared so a stop with no new motion before it cannot emit.
			motionTime = 0;
		}
	}

}
