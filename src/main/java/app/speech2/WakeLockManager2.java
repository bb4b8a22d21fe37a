/*
 * Manages one PowerManager wake lock with a timeout. Each acquire creates a new lock and keeps
 * only the newest; isHeld and release ignore the tag and act on that lock. After millis pass the
 * lock releases itself, so isHeld turns false and release returns false.
 */
package app.speech2;

import android.content.Context;
import android.os.PowerManager;

class WakeLockManager2 {
    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    public WakeLockManager2(Context context) {
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    public boolean acquire(final String tag, final int level, final long millis) {
        wakeLock = powerManager.newWakeLock(level, tag);
        wakeLock.acquire(millis);
        return true;
    }

    public boolean isHeld(final String tag) {
        if (wakeLock != null && wakeLock.isHeld()) {
            return true;
        }

        return false;
    }

    public boolean release(final String tag) {
        if (isHeld(tag)) {
            wakeLock.release();
            wakeLock = null;
            return true;
        }

        return false;
    }
}
