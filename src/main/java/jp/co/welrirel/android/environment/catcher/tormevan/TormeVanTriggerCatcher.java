/*
 * Turns each "VoiceSenseUevent" broadcast into an event under the catcher's name with an empty
 * bundle, unless the guard flag is set. onCatcherStart registers the receiver on the application
 * context and onCatcherStop removes it, so a stop needs an earlier start. onCommand sets the guard
 * from the bundle and passes any other request to the base class.
 */
package jp.co.welrirel.android.environment.catcher.tormevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.TormeVanTrigger;

/**
 * ウェイクアップワード認識を通知するセンサー。
 * The wake-up broadcast becomes a TormeVanTrigger event unless the guard is on; the guard is
 * switched with the PARAM_ENABLE_GUARD request (SpeakActionController sets it while listening).
 */
public class TormeVanTriggerCatcher extends AbstractCatcher {

    /**
     * Starts off, so wake-ups are reported until a command sets it; nothing resets it on stop or
     * start.
     */
    private boolean guard = false;

    public static String getCatcherName() {
        return TormeVanTrigger.LISTENER_TYPE;
    }

    private final BroadcastReceiver wakeUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!guard) {
                dispatchEvent(getCatcherName(), new Bundle());
            }
        }
    };

    @Override
    public int onCatcherStart() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("VoiceSenseUevent");
        // Exported, so broadcasts sent from outside the app reach the receiver.
        getContext().getApplicationContext().registerReceiver(wakeUpReceiver, filter, Context.RECEIVER_EXPORTED);
        return 0;
    }

    @Override
    public int onCatcherStop() {
        getContext().getApplicationContext().unregisterReceiver(wakeUpReceiver);
        return 0;
    }

    @Override
    public int onCommand(String command, Bundle bundle) {
        // Only a bundle holding the guard key is handled here, and the command string is then
        // ignored.
        if (bundle != null && bundle.containsKey(TormeVanTrigger.PARAM_ENABLE_GUARD)) {
            guard = bundle.getBoolean(TormeVanTrigger.PARAM_ENABLE_GUARD);
            return 0;
        }
        return super.onCommand(command, bundle);
    }
}
