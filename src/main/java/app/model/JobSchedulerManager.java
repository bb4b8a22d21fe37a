/*
 * Routes local job broadcasts to callbacks, keyed by the id extra each broadcast carries. register
 * builds a receiver whose handling is posted to a Handler on the registering thread, and
 * unregister removes that receiver.
 */
package app.model;

import app.util.DebugLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class JobSchedulerManager {
    private Map<Integer, JobCallback> callbacks = new HashMap<>();
    private BroadcastReceiver receiver;

    public void addCallback(int id, JobCallback cb) {
        this.callbacks.put(id, cb);
    }

    protected void register(Context context) {
        // Bound to the calling thread, so register needs a thread with a Looper, and the callbacks
        // run on that thread.
        final Handler handler = new Handler();
        IntentFilter filter = new IntentFilter("appliance_jobscheduler_action_name");
        this.receiver = new BroadcastReceiver() {
            private void dispatch(Intent intent) {
                // A broadcast without the key reads as id 0.
                int id = intent.getIntExtra("appliance_jobscheduler_key", 0);
                DebugLog.debugLog("JobSchedulerManager", "onReceive");
                // The callback is looked up when the post runs, so one removed before then is not
                // called.
                JobCallback cb = callbacks.get(id);
                if (cb != null) {
                    cb.onJobResult(id);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> dispatch(intent));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, filter);
    }

    public void removeCallback(int id) {
        callbacks.remove(id);
    }

    /**
     * Needs register to have run first, since it removes the receiver that register stored.
     */
    protected void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
    }
}
