/*
 * Records the time operation first started, exactly once, and announces it to the catcher
 * framework. checkOperatingState reads the operation history through the content resolver. If the
 * history is empty, it stores the current time through OperatingTimeStore and dispatches an
 * "OperatingTime" event carrying it. When that store fails, onCatcherStart registers a local
 * receiver for date, time and timezone change actions, and each of those retries the check. The
 * receiver unregisters itself once a start time is recorded. The receiverRegistered flag is the
 * only state the callbacks share.
 */
package jp.co.welrirel.android.environment.catcher.operation;

import app.db.OperatingTimeStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;

public class OperatingTimeCatcher extends AbstractCatcher {

    /**
     * True only between registerReceiver and unregisterReceiver; it tracks whether the receiver is
     * registered with LocalBroadcastManager.
     */
    private boolean receiverRegistered = false;

    /**
     * Retries the state check on any of the three local time actions. A result of 0 or 2 keeps it
     * registered, so it retries again on the next change.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("jp.co.welrirel.android.emopa.action.local.ACTION_DATE_CHANGED".equals(action)
                    || "jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED".equals(action)
                    || "jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED".equals(action)) {
                if (checkOperatingState() == 1) {
                    unregisterReceiver();
                }
            }
        }
    };

    @Override
    public int onCatcherStart() {
        // Only result 2 (history empty and store failed) starts listening. A null cursor (0) and
        // an already recorded time (1) register nothing, and the method returns 0 in every case.
        if (checkOperatingState() == 2) {
            registerReceiver();
        }
        return 0;
    }

    @Override
    public int onCatcherStop() {
        unregisterReceiver();
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        // This runs the same check as onCatcherStart, so calling it may store the start time and
        // dispatch the event. It always returns 0.
        if (checkOperatingState() == 1) {
            unregisterReceiver();
        }
        return 0;
    }

    public static String getCatcherName() {
        return "OperatingTime";
    }

    /* 0: 取得失敗, 1: 開始時刻記録済み, 2: 未記録 */
    private int checkOperatingState() {
        Cursor cursor = getContext().getContentResolver().query(OperatingTime.URI,
                null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        /* 稼働履歴が空でないなら記録済みとして扱う。 */
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            cursor.close();
            return 1;
        } else {
            /* 開始時刻の保存に成功すれば記録済みとし、通知する */
            long startTime = System.currentTimeMillis();
            if (OperatingTimeStore.setStartTime(getContext(), startTime)) {
                // The event is sent only from this branch, so only when the history read empty and
                // the store succeeded in this call.
                saveStartTime(startTime);
                cursor.close();
                return 1;
            }
        }
        cursor.close();
        return 2;
    }

    /**
     * Persists nothing itself; the store has already happened in setStartTime, and this only packs
     * the value under "StartTime" and dispatches it.
     */
    private void saveStartTime(long time) {
        Bundle bundle = new Bundle();
        bundle.putLong("StartTime", time);
        dispatchEvent("OperatingTime", bundle);
    }

    /**
     * The actions must match the three tested in onReceive; an action added here but not there
     * would wake the receiver without a retry.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_DATE_CHANGED");
        filter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
        filter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    private void unregisterReceiver() {
        // The flag makes repeat calls from onReceive, getCatcherType and onCatcherStop no-ops.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }
}
