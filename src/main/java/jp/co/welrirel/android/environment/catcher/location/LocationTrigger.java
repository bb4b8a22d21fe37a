/*
 * Base for location triggers. Subclasses implement the start, stop and per-fix hooks, and call
 * trigger or requestUpdate to ask the owner for a measurement. trigger forwards reason codes 1 to
 * 4 with this trigger's id. It calls the callback directly when no handler is set. Otherwise it
 * posts the call to the handler while a partial wake lock keeps the CPU awake, and releases the
 * lock after the callback returns. The handler is read and written under the instance lock, so
 * setHandler may run on another thread.
 */
package jp.co.welrirel.android.environment.catcher.location;

import app.device2.CatcherManager;

import app.util.TimeoutConfig;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;

public abstract class LocationTrigger {
    private Handler handler = null;

    private final Context context;
    private final TriggerCallback callback;
    private final CatcherManager store;
    private final int triggerId;

    /**
     * Receives the reason code, the id given at construction and a source string that may be null.
     */
    public interface TriggerCallback {
        void onTrigger(int reasonCode, int triggerId, String packageName);
    }

    /**
     * Runs on the handler's thread. If the callback throws, release is skipped and the acquire
     * timeout ends the hold.
     */
    private void dispatchAndRelease(int reasonCode, String packageName, PowerManager.WakeLock wakeLock) {
        this.callback.onTrigger(reasonCode, this.getTriggerId(), packageName);
        wakeLock.release();
    }

    public LocationTrigger(Context context, TriggerCallback callback, CatcherManager store, int triggerId) {
        this.context = context;
        this.callback = callback;
        this.store = store;
        this.triggerId = triggerId;
    }

    protected Context getContext() {
        return this.context;
    }

    protected CatcherManager getStore() {
        return this.store;
    }

    public synchronized void setHandler(Handler newHandler) {
        this.handler = newHandler;
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onLocationChanged(Location location);

    int getTriggerId() {
        return this.triggerId;
    }

    /**
     * This is shorthand for trigger with a null source.
     */
    protected void requestUpdate(int i) {
        this.trigger(i, null);
    }

    /**
     * Other codes return before any wake lock is taken. Example: trigger(3, "pkg") with a handler
     * set acquires the lock and posts dispatchAndRelease(3, "pkg", lock). With no handler, the
     * callback runs on the caller's thread.
     */
    protected void trigger(int i, String string) {
        int n = 0;
        // only trigger types 1 to 4 are forwarded
        switch (i) {
            default: {
                return;
            }
            case 1: {
                n = 1;
                break;
            }
            case 2: {
                n = 2;
                break;
            }
            case 3: {
                n = 3;
                break;
            }
            case 4: {
                n = 4;
                break;
            }
        }
        final Handler handler;
        // The handler is copied under the lock, so a concurrent setHandler cannot change it
        // between the null check and the post.
        synchronized (this) {
            handler = this.handler;
        }

        if (handler == null) {
            this.callback.onTrigger(n, this.getTriggerId(), string);
        } else {
            // keep the device awake until the posted callback has run
            final PowerManager.WakeLock newWakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmoparLocationTrigger");
            // The timeout bounds the hold if the posted callback never runs.
            newWakeLock.acquire(TimeoutConfig.WAKE_LOCK_TIMEOUT);
            final int type = n;
            final String text = string;

            handler.post(() -> this.dispatchAndRelease(type, text, newWakeLock));
        }
    }
}
