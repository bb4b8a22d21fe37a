/*
 * Tracks when resting began. A local SCREEN_OFF broadcast stores the current time under
 * KeyRestingTime, and a local USER_PRESENT broadcast sets it back to 0. The receiver is registered
 * with LocalBroadcastManager in onCatcherStart and removed in onCatcherStop, so it sees only
 * broadcasts sent through that app-local manager.
 */
package jp.co.welrirel.android.environment.catcher.restingtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class RestingTimeCatcher extends AbstractCatcher {

    public static String getCatcherName() {
        return "EmopaRestingTime";
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
        filter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(screenReceiver, filter);
        return 0;
    }

    @Override
    public int onCatcherStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(screenReceiver);
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(action)) {
                // A stored 0 means no rest is in progress. A non-zero value is kept, so repeated
                // SCREEN_OFF broadcasts never move the start forward: screen off at 10:00 and
                // again at 10:05 keeps 10:00 until USER_PRESENT clears it.
                long restingTime = getSensor().getLong("KeyRestingTime", 0);
                if (restingTime == 0) {
                    // 画面をOFFにした時間を記録
                    long curTime = System.currentTimeMillis();
                    putLong("KeyRestingTime", curTime);
                }
            } else if ("jp.co.welrirel.android.emopa.action.local.USER_PRESENT".equals(action)) {
                // 画面をONにした時間をクリア
                putLong("KeyRestingTime", 0);
            }
        }
    };

    @Override
    public int onCommand(String commandName, Bundle data) {
        // Any command, whatever its name or data, clears the stored time to 0.
        putLong("KeyRestingTime", 0);
        return 0;
    }
}
