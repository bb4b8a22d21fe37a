package app.speech2;

import android.content.Context;
import android.os.PowerManager;

import app.util.TimeoutConfig;

/**
 * The wake lock of one speak step. Held bright it turns the screen on and keeps it bright while
 * the character speaks; held with bright false it only keeps the CPU awake (voice search). It is
 * not reference counted, so a second acquire only restarts the timeout and one release drops it.
 * The screen-on flag tells whether this speech runs with the screen on; isBright is true only
 * while the lock is held with that flag.
 */
class SpeakWakeLock {
    private final PowerManager powerManager;
    private final String tag;
    private PowerManager.WakeLock wakeLock = null;
    private boolean screenOn = false;

    SpeakWakeLock(Context context, String tag) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.tag = tag;
    }

    synchronized void acquire() {
        hold(true);
    }

    /**
     * A bright lock counts as screen-on when the screen is interactive once it is taken.
     */
    synchronized void hold(boolean bright) {
        release();
        int level = bright
                ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                : PowerManager.PARTIAL_WAKE_LOCK;
        wakeLock = powerManager.newWakeLock(level, "emopa:" + tag);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TimeoutConfig.timeout);
        screenOn = bright && powerManager.isInteractive();
    }

    synchronized boolean isHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    synchronized boolean isBright() {
        return isHeld() && screenOn;
    }

    synchronized void setScreenOn(boolean on) {
        screenOn = on;
    }

    /** Restarts the timeout of a held lock. */
    synchronized void extend() {
        if (isHeld()) {
            wakeLock.acquire(TimeoutConfig.timeout);
        }
    }

    /** Leaves screen-on mode; the lock stays held until release. */
    synchronized void releaseBright() {
        screenOn = false;
    }

    synchronized void release() {
        if (isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        screenOn = false;
    }
}
