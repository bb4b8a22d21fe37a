/*
 * Routes acquire, isHeld and release through WakelockWrapper keyed by tag, in place of the base
 * class's single PowerManager lock; each result is whatever the wrapper returns.
 */
package app.speech2;

import android.content.Context;

import jp.co.welrirel.android.systemwrapper.WakelockWrapper;

public class SharpWakeLockManager extends WakeLockManager2 {
    private final Context context;

    public SharpWakeLockManager(Context context) {
        // The base constructor still looks up PowerManager, though none of these overrides use it.
        super(context);

        this.context = context;
    }

    @Override
    public boolean acquire(final String tag, final int level, final long millis) {
        return WakelockWrapper.acquireWakelock(context, tag, level, millis);
    }

    @Override
    public boolean isHeld(final String tag) {
        return WakelockWrapper.isWakelockHeld(context, tag);
    }

    @Override
    public boolean release(final String tag) {
        return WakelockWrapper.releaseWakelock(context, tag);
    }
}
