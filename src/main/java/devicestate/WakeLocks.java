package devicestate;

import app.device2.Logger2;

import android.os.Build;
import android.os.PowerManager;

public abstract class WakeLocks {

	/**
	 * Whether this device's model is one on which wakelocks are not acquired.
	 */
    public static final boolean isTestDevice
            = "".equals(Build.MODEL) || "".equals(Build.MODEL);

	/**
	 * Acquires wakelock.
	 * @param wl the wakelock that would be acquired
	 * @param tag the tag used for finding the log
	 * @param time default time for acquiring the wakelock
	 */
	public static void acquire(PowerManager.WakeLock wl, String tag, long time){
		if(isTestDevice){
			Logger2.debug("WakelockController", "[" + tag + "]wakelock NOT aquired");
			return;
		}
		wl.acquire(time);
	}
	

	/**
	 * Releases wakelock.
	 * @param wl the wakelock that would be released
	 */
	public static void release(PowerManager.WakeLock wl){
		if(wl.isHeld())
		wl.release();
	}
}
