/*
 * Dispatches an empty TormeVan event for each VoiceSenseUevent broadcast received between
 * onCatcherStart and onCatcherStop.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class TormeVanCatcher extends AbstractCatcher {
    public static String getCatcherName(){
        return "TormeVan";
    }

    private final BroadcastReceiver wakeUpReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            dispatchEvent(getCatcherName(), new Bundle());
        }
    };

    @Override
    public int onCatcherStart(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("VoiceSenseUevent");
        // Registered on the application context and exported, so broadcasts sent from outside this
        // app are delivered.
        getContext().getApplicationContext().registerReceiver(wakeUpReceiver, filter, Context.RECEIVER_EXPORTED);
        return 0;
    }

    @Override
    public int onCatcherStop(){
        // Unregistering must use the same application context as registration, or Android throws
        // IllegalArgumentException.
        getContext().getApplicationContext().unregisterReceiver(wakeUpReceiver);
        return 0;
    }
}
