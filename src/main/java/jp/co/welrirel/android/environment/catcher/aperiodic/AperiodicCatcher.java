/*
 * Forwards "action_aperiodic" bundles as "Aperiodic" events and switches BackupRestorer.WATCHER_1
 * on and off through "watcher_control" events sent to "Robot". onCatcherStart calls
 * unregisterCatcher for "Robot" once, guarded by started, but sends the on message on every call.
 * onCatcherStop calls stopCatcher only if started, and always sends the off message.
 */
package jp.co.welrirel.android.environment.catcher.aperiodic;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import watchers.BackupRestorer;

public class AperiodicCatcher extends AbstractCatcher implements NamedBundleListener {

    private static final String TAG = "AperiodicCatcher";

    /**
     * Bound to the looper of the thread that constructs the catcher; it is passed to the sensor
     * with the "Robot" call.
     */
    private final Handler handler = new Handler();
    private boolean started = false;

    public static String getCatcherName() {
        return "Aperiodic";
    }

    @Override
    public int onCatcherStart() {
        // Locks on this, as the synchronized onCatcherStop does, so start and stop do not
        // interleave on started.
        synchronized (this) {
            if (!started) {
                Logger2.debug(TAG, "start()");
                // register watcher
                getSensor().unregisterCatcher("Robot", this, handler);
                started = true;
            }
            Bundle b = new Bundle();
            b.putString("watcher_name", BackupRestorer.WATCHER_1);
            b.putBoolean("watcher_active", true);
            getSensor().dispatchEvent("Robot", "watcher_control", b);
        }
        return 0;
    }

    @Override
    public synchronized int onCatcherStop() {
        if (started) {
            Logger2.debug(TAG, "stop()");
            // unregister watcher
            getSensor().stopCatcher("Robot", this);
            started = false;
        }
        // switch off
        Bundle b = new Bundle();
        b.putString("watcher_name", BackupRestorer.WATCHER_1);
        b.putBoolean("watcher_active", false);
        getSensor().dispatchEvent("Robot", "watcher_control", b);
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    @Override
    public void onNamedBundle(String name, Bundle bundle) {
        // A null bundle is dropped; a bundle whose event_action is missing or different is logged
        // but not forwarded.
        if (bundle == null) {
            return;
        }
        // handle aperiodic
        String action = bundle.getString("event_action");
        Logger2.debug(TAG, "onChange() type:[" + name + "] action:[" + action + "]");
        if ("action_aperiodic".equals(action)) {
            dispatchEvent("Aperiodic", bundle);
        }
    }
}
