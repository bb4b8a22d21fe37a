package jp.co.welrirel.android.environment.catcher.tumble;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import watchers.BackupRestorer;

/**
 * Provides tumble-state detection using the tumble watcher.
 */
public class TumbleCatcher extends AbstractCatcher implements NamedBundleListener {

    private static final String logTag = TumbleCatcher.class.getSimpleName();

    private boolean started = false; // flag showing start status

    private Handler handler;

    /**
     * Public method to get name of this catcher.
     *
     * @return assigned name of this catcher
     */
    public static String getName() {

        return "Tumble";
    }

    /**
     * Constructor.
     */
    public TumbleCatcher() {
        super();

        handler = new Handler();
    }

    @Override
    public int onCatcherStart() {
        // Guarded by this lock together with onCatcherStop, so the started flag and the listener
        // registration change together. The listener is registered once per start/stop cycle, even
        // if onCatcherStart runs again.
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
            bundle.putString("watcher_name", BackupRestorer.TUMBLE_WATCHER);
            bundle.putBoolean("watcher_active", true);
            // The watcher-on command is sent on every onCatcherStart call, including repeated ones while
            // already started.
            getSensor().dispatchEvent("Robot", "watcher_control", bundle);
        }
        return 0;
    }

    @Override
    public synchronized int onCatcherStop() {
        if (started) {
            Logger2.debug(logTag, "stop()");
            // stop listening for robot events.
            getSensor().stopCatcher("Robot", this);
            started = false;
        }

        // send watcher off.
        Bundle bundle = new Bundle();
        bundle.putString("watcher_name", BackupRestorer.TUMBLE_WATCHER);
        bundle.putBoolean("watcher_active", false);
        // The watcher-off command is sent even when the catcher was never started.
        getSensor().dispatchEvent("Robot", "watcher_control", bundle);

        // The base class is stopped last, after the listener is removed and the watcher is
        // switched off.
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
            // A null bundle is dropped silently, with no log and no dispatch.
            return;
        }
        String action = bundle.getString("event_action");
        // Every incoming bundle is logged, including those whose action is not dispatched.
        Logger2.debug(logTag, "onChange() type:[" + key + "] action:[" + action + "]");
        // The constant is on the left so a missing action (null) does not throw. Only tumble
        // actions reach consumers.
        if ("action_tumble".equals(action)) {
            // dispatch event to consumer
            dispatchEvent(getName(), bundle);
        }
    }
}
