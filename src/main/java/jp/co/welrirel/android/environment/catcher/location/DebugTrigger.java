/*
 * A location trigger that ignores fixes and acts only on two debug broadcasts. One broadcast asks
 * the owning catcher for a normal measurement through the inherited trigger path. The other builds
 * a bundle and hands it to the VellaNix power manager as a debug interrupt. The receiver is
 * registered in onStart and unregistered in onStop, so the two calls must be paired;
 * unregisterReceiver throws for a receiver that was never registered.
 */
package jp.co.welrirel.android.environment.catcher.location;

import app.device2.CatcherManager;
import app.device2.VellaNixPowerManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

public class DebugTrigger extends LocationTrigger {
    /**
     * Handles both debug actions on the thread that delivers the broadcast. Any other action is
     * ignored.
     */
    private final BroadcastReceiver debugReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.co.welrirel.android.emopar.debug.ACTION_REQUEST_UPDATE".equals(action)) {
                // Code 1 goes through LocationTrigger.trigger to LocationCatcher.dispatchTrigger,
                // which starts a normal measurement. The request carries this trigger's id and a
                // null source.
                DebugTrigger.this.requestUpdate(1);
            } else if ("jp.co.welrirel.android.emopar.debug.ACTION_REQUEST_VELLANIX_EVENT".equals(action)) {
                Bundle bundle = new Bundle();
                // Without a type extra, nothing is dispatched. getIntExtra falls back to its
                // default when an extra is absent or not an int, so value becomes 0 and accuracy
                // becomes 50.
                if (intent.hasExtra("type")) {
                    bundle.putInt("VellaNixPowerManagerDebugInterruptType", intent.getIntExtra("type", -1));
                    bundle.putInt("VellaNixPowerManagerDebugInterruptValue", intent.getIntExtra("value", 0));
                    bundle.putInt("VellaNixPowerManagerDebugInterruptAccuracy", intent.getIntExtra("accuracy", 50));
                    VellaNixPowerManager.getInstance(context).dispatchDebugInterrupt(bundle);
                }
            }
        }
    };
    private final Context context;

    public DebugTrigger(Context context, LocationTrigger.TriggerCallback triggerCallback, CatcherManager catcherManager, int triggerId) {
        super(context, triggerCallback, catcherManager, triggerId);
        this.context = context;
    }

    @Override // jp.co.welrirel.android.environment.catcher.location.LocationTrigger
    public void onStart() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopar.debug.ACTION_REQUEST_UPDATE");
        intentFilter.addAction("jp.co.welrirel.android.emopar.debug.ACTION_REQUEST_VELLANIX_EVENT");
        // Exported, so broadcasts from other apps are received.
        this.context.registerReceiver(this.debugReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override // jp.co.welrirel.android.environment.catcher.location.LocationTrigger
    public void onStop() {
        this.context.unregisterReceiver(this.debugReceiver);
    }

    /**
     * There is deliberately no body, because this trigger is driven by broadcasts and not by
     * location fixes.
     */
    @Override // jp.co.welrirel.android.environment.catcher.location.LocationTrigger
    public void onLocationChanged(Location location) {
    }
}
