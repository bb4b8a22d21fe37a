/*
 * Tracks the device's location mode and reports changes to a ModeListener. start() registers a
 * broadcast receiver for location mode change broadcasts and reads the current mode. Each
 * broadcast re-reads the mode, and updateMode calls the listener only when it differs from the
 * stored value. stop() unregisters the receiver.
 */
package devicestate;

import app.util.LocationModeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

public class LocationModeMonitor {

    private boolean registered = false;
    private int mode;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The mode is read again from the monitor's own context rather than taken from the
            // intent.
            updateMode(LocationModeUtils.getLocationMode(LocationModeMonitor.this.context));
        }
    };
    private Context context;
    private ModeListener listener;

    public LocationModeMonitor(Context context, ModeListener listener){

        this.context = context;
        this.listener = listener;
    }

    /**
     * The listener is called before the field is updated, so it gets the new value only through
     * its argument.
     */
    private void updateMode(int mode){
        if(this.mode != mode){
            listener.onModeChanged(mode);
            this.mode = mode;
        }
    }

    /**
     * The guard makes repeated calls register once. The mode read here is stored directly, without
     * calling the listener.
     */
    public boolean start(){

        if(!registered){
            context.registerReceiver(receiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                    Context.RECEIVER_EXPORTED);
            registered = true;
        }

        // A mode of 0 means location is off
        return (mode = LocationModeUtils.getLocationMode(context)) != 0;
    }
    public void stop(){

        // Unregistering only when registered lets stop() run before start() or twice in a row.
        if(registered){
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public interface ModeListener{
        void onModeChanged(int mode);
    }
}
