/*
 * Turns named bundles from the "Robot" source into "Poke" events when their event_action is
 * action_poke. Start and stop call the sensor with that name, and registered keeps each call from
 * repeating until the other has run.
 */
package jp.co.welrirel.android.environment.catcher.poke;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * Pokeを感知するCatcher
 */
public class PokeCatcher extends AbstractCatcher implements NamedBundleListener {
    /**
     * log タグ
     */
    private static final String TAG = PokeCatcher.class.getSimpleName();

    private boolean registered = false;
    /**
     * Created on the thread that constructs the catcher and handed to the sensor for delivery.
     */
    private Handler handler = new Handler();

    public static String getCatcherName() {
        return "Poke";
    }

    @Override
    public int onCatcherStart() {
        synchronized(this) {
            super.onCatcherStart();

            if(!registered) {
                Logger2.debug(TAG, "start()");
                getSensor().unregisterCatcher("Robot", this, handler);
                registered = true;
            }
            return 0;
        }
    }

    @Override
    public synchronized int onCatcherStop() {
        if (registered) {
            Logger2.debug(TAG, "stop()");
            getSensor().stopCatcher("Robot", this);
            registered = false;
        }
        super.onCatcherStop();
        return 0;
    }


    @Override
    public int getCatcherType() {
        return 0;
    }

    @Override
    public void onNamedBundle(String name, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String action = bundle.getString("event_action");
        Logger2.debug(TAG, "onChange() type:[" + name + "] action:[" + action + "]");
        // The incoming bundle is forwarded unchanged as the event payload; other actions are only
        // logged, and null bundles are dropped.
        if ("action_poke".equals(action)) {
            dispatchEvent("Poke", bundle);
        }
    }
}
