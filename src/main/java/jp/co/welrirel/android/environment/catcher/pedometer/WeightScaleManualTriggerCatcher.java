/*
 * While started, listens for the weight-changed action through a receiver registered on the
 * context. Each broadcast is forwarded as a "WeightScaleManualTrigger" event. The event carries
 * the InputPath extra unchanged, with -1 when the extra is missing.
 */
package jp.co.welrirel.android.environment.catcher.pedometer;

import app.device2.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * 体重変更の通知を受けたタイミングで、
 * 入力経路 (InputPath) を通知する。
 */
public class WeightScaleManualTriggerCatcher extends AbstractCatcher{
    /**
     * Holds the receiver that the current start registered, which is the one onCatcherStop
     * unregisters.
     */
    private WeightChangeReceiver receiver;

    public static String getCatcherName() {
        return "WeightScaleManualTrigger";
    }

    @Override
    public int onCatcherStart() {
        // A fresh receiver is made on each start. onCatcherStop relies on onCatcherStart having set it.
        receiver = new WeightChangeReceiver();
        receiver.register();
        return super.onCatcherStart();
    }

    @Override
    public int onCatcherStop() {
        receiver.unregister();
        return super.onCatcherStop();
    }

    private class WeightChangeReceiver extends BroadcastReceiver{
        public void register(){
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.karadamate.ACTION_WEIGHT_CHANGED");
            // Registered as exported, so broadcasts sent from outside this app are delivered,
            // unlike PedometerCatcher's alarm receiver.
            getContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        public void unregister(){
            getContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("WeightScaleManualTriggerCatcher", "onReceive: " + intent.getAction());
            // A missing extra yields -1, which is forwarded unchanged.
            int inputPath = intent.getIntExtra("InputPath", -1);
            Logger2.debug("WeightScaleManualTriggerCatcher", "onReceive inputPath: " + inputPath);
            Bundle bundle = new Bundle();
            bundle.putInt("InputPath", inputPath);
            // One event is dispatched for each broadcast received, with no filtering on inputPath.
            dispatchEvent("WeightScaleManualTrigger", bundle);
        }
    }
}
