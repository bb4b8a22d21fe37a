/*
 * Emits "action_stop" at the end of every movement reported while the watcher is started. A motion
 * callback disables the watch, and the stop callback re-enables it before emitting. The
 * SensorEventListener methods do nothing. start and stop return 3 when init has not created the
 * facade, and 0 otherwise.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import app.device2.Logger2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixFacade;

import java.util.Calendar;

import motion.MotionListener;

import watchers.Catcher;

public class StopWatcher extends Catcher implements SensorEventListener, MotionListener{
	private static final String TAG = StopWatcher.class.getSimpleName();
	private VellaNixFacade vellaNix;
	private boolean stopped = true;

	@Override
	public int init(Context context) {
		Logger2.debug(TAG, "init()");
		vellaNix = new VellaNixFacade(context);
		return 0;
	}

	@Override
	public int start() {
		Logger2.debug(TAG, "start()");
		synchronized (this) {
			stopped = false;
		}
		// stopped is already false here even when 3 is returned.
		if(null == vellaNix) {
			return 3;
		}
		//Start watching for motion
		getBackupRestorer().enableWatch(this, TAG);
		return 0;
	}

	@Override
	public int stop() {
		Logger2.debug(TAG, "stop()");
		synchronized (this) {
			stopped = true;
			if(null == vellaNix) {
				// Returning here skips the add and remove calls, but stopped is already true.
				return 3;
			}
			getBackupRestorer().addWatcher(this);
			getBackupRestorer().removeWatcher(this);
		}
		return 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int agnitude) {
	}

	@Override
	public void onMotionDetect(VellaNixReading status, float[] info) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			Logger2.debug(TAG, "onMotionDetect");
			//Turn off the operation detection watcher on start of operation to avoid it detecting yet another operation
			getBackupRestorer().disableWatch(this);
		}
	}

	@Override
	public void onStopDetect(VellaNixReading status) {
		synchronized (this) {
			if(stopped || null == status) {
				return;
			}
			Logger2.debug(TAG, "onStopDetect");
			//Turn on the watcher for operation detection to detect the next operation
			getBackupRestorer().enableWatch(this, TAG);
			//Notify the manager
			String event = "action_stop";
			emit(event, null, Calendar.getInstance().getTimeInMillis());
		}
	}

}
