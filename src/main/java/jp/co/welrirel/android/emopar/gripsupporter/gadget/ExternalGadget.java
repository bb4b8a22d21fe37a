/*
 * Base for gadgets fed by another app, reached only through broadcast actions made by appending
 * fixed suffixes to packagePrefix. Activating and deactivating the gadget broadcast requests to
 * start and stop updates. The same prefix is returned as the gadget's class name.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ExternalGadget extends SupporterGadget {
    private String packagePrefix;

    /**
     * For example, prefix "a.b" with the start suffix gives
     * "a.b.gripsupporter.action.request_update_start".
     */
    private String buildAction(String suffix) {
        return packagePrefix + suffix;
    }

    private void sendAction(String suffix) {
        Intent i = new Intent(buildAction(suffix));
        getContext().sendBroadcast(i);
    }

    @Override
    public void onActivate() {
        sendAction(".gripsupporter.action.request_update_start");
    }

    @Override
    public void onDeactivate() {
        sendAction(".gripsupporter.action.request_update_stop");
    }

    @Override
    public String getClassName() {
        return packagePrefix;
    }

    protected ExternalGadget() {
        // This form passes a null context to the superclass and leaves packagePrefix null, so
        // getClassName returns null.
        super(null);
    }

    /**
     * The prefix is the outside app's receiver name, which is also its planner's topic.
     */
    protected ExternalGadget(Context context, String packagePrefix) {
        super(context);
        this.packagePrefix = packagePrefix;
    }

    private class ExternalGadgetIntentReceiver extends BroadcastReceiver {
        ExternalGadget gadget;

        private ExternalGadgetIntentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!this.gadget.buildAction(".gripsupporter.action.notify_priority_change").equals(action)) {
                this.gadget.buildAction(".gripsupporter.action.update_views").equals(action);
            }
        }
    }
}
