/*
 * Forwards robot lift events. onNamedBundle dispatches the catcher event, passing the whole bundle
 * through, only when its event_action is action_raise. The started flag is guarded by the object's
 * monitor in both onCatcherStart and onCatcherStop, so repeated start or stop calls act once.
 */
package jp.co.welrirel.android.environment.catcher.raise;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * Robotの持ち上げイベントを受けて通知するCatcher。
 */
public class RaiseCatcher extends AbstractCatcher implements NamedBundleListener {

    private static final String TAG = "RaiseCatcher";
    private boolean started = false;
    private Handler handler = new Handler();

    public static String getCatcherName() {
        return "Raise";
    }

    @Override
    public int onCatcherStart() {
        // The sensor call and the flag change share one synchronized block, so a concurrent
        // onCatcherStop cannot interleave between them.
        synchronized (this) {
            super.onCatcherStart();
            if (!started) {
                Logger2.debug(TAG, "start()");
                getSensor().unregisterCatcher("Robot", this, handler);
                started = true;
            }
        }
        return 0;
    }

    @Override
    public synchronized int onCatcherStop() {
        if (started) {
            Logger2.debug(TAG, "stop()");
            getSensor().stopCatcher("Robot", this);
            started = false;
        }
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    @Override
    public void onNamedBundle(String name, Bundle fields) {
        // A null bundle is ignored, as is one whose event_action is missing or different.
        if (fields == null) {
            return;
        }
        String event = fields.getString("event_action");
        if ("action_raise".equals(event)) {
            dispatchEvent(getCatcherName(), fields);
        }
    }

}
