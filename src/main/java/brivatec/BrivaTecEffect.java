/*
 * Base for two effects that react to lock-screen events by opening or closing the deck activity
 * and sending local broadcasts. create returns the external variant, because the enabled flag is
 * set to true. openBrivaTec registers the one-shot prepare receiver before it starts the activity,
 * so the later prepare broadcast reaches onScreenOff. Subclasses supply register, unregister and
 * onScreenOff, and call the package-level helpers from their own event handling.
 */
package brivatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.welrirel.android.emopar.deck2.BrivaTecActivity2;

public abstract class BrivaTecEffect {
    private static final boolean enabled = true;
    private IntentFilter prepareFilter = new IntentFilter("jp.co.welrirel.android.emopar.deck.brivatec.prepare_OK");
    /**
     * A one-shot receiver. On the prepare broadcast it calls onScreenOff and then unregisters
     * itself, and each openBrivaTec registers it again.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BrivaTecEffect.this.onScreenOff();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(BrivaTecEffect.this.unlockReceiver);
        }
    };
    protected Context context;

    public static BrivaTecEffect create(Context context) {
        return enabled ? new ExternalBrivaTecEffect(context) : new InternalBrivaTecEffect(context);
    }

    BrivaTecEffect(Context context) {
        this.context = context;
    }

    public abstract void onScreenOff();

    public abstract void register();

    public abstract void unregister();

    void closeBrivaTec(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BrivaTecActivity2.class);
        // SINGLE_TOP together with the finish extra lets an instance already at the top of the
        // stack receive the request, instead of a new one being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("finish", true);
        context.startActivity(intent);
    }

    void openBrivaTec(Context context) {
        Intent intent = new Intent();
        // Registered before startActivity so that a prepare broadcast sent while the activity
        // starts is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this.unlockReceiver, this.prepareFilter);
        intent.setClass(context, BrivaTecActivity2.class);
        // NEW_TASK is required whenever the context is not an activity, which can be the case for
        // the contexts passed in here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    void sendUnlockFinish(Context context) {
        Intent intent = new Intent("jp.co.welrirel.android.emopar.gripsupporter.gadget.Unlock.finish");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The state travels as the boolean extra "state". The internal effect sends false when its
     * overlay first appears and true after the image slides back.
     */
    void sendCareListState(Context context, boolean state) {
        Intent intent = new Intent("jp.co.welrirel.android.emopar.service.CareListLaunchEffect");
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
