package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Held by the states that run after the screen went off: when the screen comes on again, the
 * catcher goes back to waiting for the next screen-off (ScreenOffTask); the detection manager
 * keeps what is left to do.
 */
class PhotopaRegistrar extends BroadcastReceiver {
    private final PhotopaCatcher catcher;

    PhotopaRegistrar(PhotopaCatcher catcher) {
        this.catcher = catcher;
    }

    void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_ON");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("jp.co.welrirel.android.emopa.action.local.SCREEN_ON".equals(intent.getAction())) {
            catcher.changeState(new ScreenOffTask(context, catcher));
        }
    }
}
