package jp.co.welrirel.android.environment.catcher.upsidedown;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import watchers.BackupRestorer;

/**
 * Catcher for Upside Down status.
 */
public class UpsideDownCatcher extends AbstractCatcher implements NamedBundleListener {

    private static final String logTag = UpsideDownCatcher.class.getSimpleName();

    private final Handler handler;

    private boolean started = false; // flag showing start status

    /**
     * Constructor for Upside Down Catcher.
     */
    public UpsideDownCatcher() {
        super();
        handler = new Handler();
    }

    /**
     * Public method to get name of this catcher.
     *
     * @return assigned name of this catcher
     */
    public static String getName() {
        return "UpsideDown";
    }

    @Override
    public int onCatcherStart() {
        // Shares this lock with onCatcherStop. The started flag keeps the listener from being registered
        // twice when onCatcherStart repeats.
        synchronized (this) {
            super.onCatcherStart();
            if (!started) {
                Logger2.debug(logTag, "start()");
                // listen for robot events.
                getSensor().unregisterCatcher("Robot", this, handler);
                started = true;
            }

            // send watcher on.
            Bundle bundle = new Bundle();
            bundle.putString("watcher_name", BackupRestorer.UPSIDE_DOWN_WATCHER);
            bundle.putBoolean("watcher_active", true);
            // The watcher-on command goes out on every call, even when already started.
            getSensor().dispatchEvent("Robot", "watcher_control", bundle);
        }
        return 0;
    }

    @Override
    public synchronized int onCatcherStop() {
        // send watcher off.
        Bundle bundle = new Bundle();
        bundle.putString("watcher_name", BackupRestorer.UPSIDE_DOWN_WATCHER);
        bundle.putBoolean("watcher_active", false);
        getSensor().dispatchEvent("Robot", "watcher_control", bundle);

        if (started) {
            Logger2.debug(logTag, "stop()");
            // stop listening for robot events.
            getSensor().stopCatcher("Robot", this);
            started = false;
        }

        // The base class is stopped only after the watcher and listener are torn down.
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    @Override
    public void onNamedBundle(String key, Bundle bundle) {
        // Bundle should not be null!
        if (bundle == null) {
            // A null bundle is ignored without logging.
            return;
        }
        String action = bundle.getString("event_action");
        // The constant is on the left so a null action is simply not matched. Only matching
        // actions are logged and dispatched.
        if ("action_upsidedown".equals(action)) {
            Logger2.debug(logTag, "onChange() type:[" + key + "] action:[" + action + "]");
            // dispatch event to consumer
            dispatchEvent(getName(), bundle);
        }
    }
}
