/*
 * Listens for airplane-mode broadcasts while started and asks the LocationTrigger base for a
 * measurement through requestUpdate each time the mode turns off. onStart registers the receiver
 * and onStop unregisters it, so each onStop needs an earlier onStart.
 */
package airplane;

import app.device2.CatcherManager;
import app.device2.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

/**
 * Requests a measurement when airplane mode is turned off, as the fix may have moved while the
 * radios were off.
 */
public class AirplaneModeTrigger extends LocationTrigger {
    private static final String TAG = "AirplaneModeTrigger";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra is true when airplane mode turns on; a broadcast without it reads as
            // false and so also counts as turned off.
            if (!intent.getBooleanExtra("state", false)) {
                Logger2.debug(TAG, "airplane mode off");
                requestUpdate(1);
            }
        }
    };

    public AirplaneModeTrigger(Context context, TriggerCallback callback, CatcherManager catcher, int triggerId) {
        super(context, callback, catcher, triggerId);
    }

    @Override
    public void onStart() {
        getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onStop() {
        // Android throws IllegalArgumentException here if the receiver is not registered, as when
        // onStop runs without a preceding onStart.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Not used
    }
}
