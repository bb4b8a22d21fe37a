/*
 * Reports whether the robot dock is attached. A receiver for the DOCK_ATTACHMENT broadcast,
 * registered in onCatcherStart, dispatches the catcher event with a CONNECTED boolean and records
 * a habit event for each change. onCatcherStop unregisters it, so starts and stops must come in
 * pairs.
 */
package jp.co.welrirel.android.environment.catcher.valvavio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.habit.HabitRecorder;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * ロボドックの着脱状態の変化を通知するクラス。
 */
public class ValvaVioStateCatcher extends AbstractCatcher {
    private BroadcastReceiver dockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // ドックの着脱通知。
            if (action
                    .equals("jp.co.welrirel.android.shrobodockservice.DOCK_ATTACHMENT")) {
                // Only an ATTACHMENT of 1 counts as docked and records 12. Any other value,
                // including the -1 default when the extra is absent, is treated as detached and
                // records 14.
                int connect = intent.getIntExtra("ATTACHMENT", -1);
                HabitRecorder maker = new HabitRecorder(c);
                long curTime = System.currentTimeMillis();
                if (connect == 1) {
                    // Dockに乗っている。
                    sendDockState(true);
                    maker.recordHabit(12, curTime, null, 1);
                } else {
                    // Dockから離された。
                    sendDockState(false);
                    maker.recordHabit(14, curTime, null, 1);
                }
            }
        }
    };

    private void sendDockState(boolean dock) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_CONNECTED, dock);
        dispatchEvent(getCatcherName(), bundle);
    }

    private static final String DATA_CONNECTED = "CONNECTED";

    public static String getCatcherName() {
        return "ValvaVioState";
    }

    @Override
    public synchronized int onCatcherStart() {
        int ret = super.onCatcherStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.shrobodockservice.DOCK_ATTACHMENT");
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach dockReceiver, not only this
        // app's own.
        getContext().registerReceiver(dockReceiver, filter,
                Context.RECEIVER_EXPORTED);
        return ret;
    }

    @Override
    public synchronized int onCatcherStop() {
        int ret = super.onCatcherStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this needs a matching earlier onCatcherStart.
        getContext().unregisterReceiver(dockReceiver);
        return ret;
    }
}
