/*
 * Drives the effect through a shared gadget viewer service connection. It sends numbered messages
 * to the service and reacts to the codes the service sends back. register marks the effect active,
 * subscribes to incoming messages, sends the current lock state and listens for the local
 * screen-off broadcast, which resends that state. unregister reverses each step and sends code 14.
 * Incoming codes 256 to 259 map to the base class's finish broadcast, close, open and care-list
 * state helpers.
 */
package brivatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.device.AppThemeKt;
import app.device.GadgetViewerConnection;
import app.permission.dialog.OverlayPermissionFragment;
import app.util.DebugLog;

class ExternalBrivaTecEffect extends BrivaTecEffect {
    private final GadgetViewerConnection serviceClient;
    private GadgetViewerConnection.GadgetMessageListener messageCallback;
    private boolean active;
    private BroadcastReceiver screenOffReceiver;

    ExternalBrivaTecEffect(Context context) {
        super(context);
        this.messageCallback = message -> {
            this.handleMessage(message);
        };
        this.active = false;
        this.screenOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                ExternalBrivaTecEffect.this.sendLockState();
            }
        };
        this.serviceClient = GadgetViewerConnection.getInstance(context);
    }

    private void sendLockState() {
        // Code 13 is sent only while registered and when overlay permission is granted. Otherwise
        // code 14 is sent, the same code unregister sends.
        if (this.active && OverlayPermissionFragment.hasOverlayPermission(this.context)) {
            this.serviceClient.sendMessage(Message.obtain(null, 13));
            (new Handler()).postDelayed(() -> {
                this.applyPreference();
            }, 500L);
        } else {
            this.serviceClient.sendMessage(Message.obtain(null, 14));
        }

    }

    private void applyPreference() {
        AppThemeKt.broadcastThemeMode(PreferenceManager.getDefaultSharedPreferences(this.context), this.context);
    }

    private void handleMessage(Message message) {
        DebugLog.debugLog("CareListLaunchEffectExternalService", "msg.what:" + message.what);
        switch(message.what) {
            case 256:
                this.sendUnlockFinish(this.context);
                break;
            case 257:
                this.closeBrivaTec(this.context);
                break;
            case 258:
                this.openBrivaTec(this.context);
                break;
            case 259:
                // An arg1 of 1 means true. Any other value, including 0, sends false.
                this.sendCareListState(this.context, message.arg1 == 1);
        }

    }

    public void register() {
        // active must be set before sendLockState runs, otherwise the first state sent on register
        // would always be code 14.
        this.active = true;
        this.serviceClient.addListener(this.messageCallback);
        this.sendLockState();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.screenOffReceiver, new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
    }

    public void unregister() {
        this.active = false;
        this.serviceClient.removeListener(this.messageCallback);
        this.serviceClient.sendMessage(Message.obtain(null, 14));
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.screenOffReceiver);
    }

    /**
     * Reached through the base class's one-shot prepare receiver after openBrivaTec. Here it only
     * forwards code 15 to the service.
     */
    public void onScreenOff() {
        this.serviceClient.sendMessage(Message.obtain(null, 15));
    }
}
