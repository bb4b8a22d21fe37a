/*
 * Handles pose queries and listener registration through ObnoViaManager. If the manager cannot be
 * created at construction, a broadcast receiver waits for the service-started action, then creates
 * the manager and carries out any listener registration that was requested meanwhile. The receiver
 * removes itself after the first matching broadcast. The manager, the pending flag and the
 * callback are shared between the receiver and the public methods.
 */
package obnovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import jp.co.welrirel.android.robot.ObnoViaListener;
import jp.co.welrirel.android.robot.ObnoViaManager;
import jp.co.welrirel.android.systemwrapper.DebugLog;

public class SupportedObnoVia extends ObnoViaHandler implements ObnoViaListener {

    private static final String TAG = SupportedObnoVia.class.getSimpleName();

    private ObnoViaManager manager;
    /**
     * Set when registerListener runs before a manager exists. It is cleared by unregisterListener,
     * or by the receiver once it has registered.
     */
    private boolean registerPending = false;

    private ServoCallback callback;
    private final BroadcastReceiver servoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(TAG, "onReceive: " + intent.getAction());
            if (!"jp.co.welrirel.android.robot.framework.server.action.ACTION_OBNOVIA_SERVICE_STARTED".equals(intent.getAction())) {
                return;
            }
            // The manager is created here only if it is still null.
            if (manager == null) {
                manager = ObnoViaManager.createInstance(context);
                DebugLog.logDebug(TAG, "createInstance: " + manager);
            }
            if (registerPending) {
                try {
                    // Registers this object as the manager's listener; the callback field only
                    // keeps the caller's listener.
                    SupportedObnoVia.this.manager.registerListener(SupportedObnoVia.this);
                    DebugLog.logDebug(TAG, "registerReservedListener: " + callback);
                } catch (RemoteException e) {
                    DebugLog.logDebug(TAG, "fail to registerListener " + e.toString());
                }
                registerPending = false;
            }
            // The receiver unregisters itself after the first service-started broadcast, so the
            // reconnect is attempted only once.
            context.unregisterReceiver(servoReceiver);
        }
    };

    public SupportedObnoVia(Context context) {
        manager = ObnoViaManager.createInstance(context);
        if (manager == null) {
            DebugLog.logDebug(TAG, "fail to create ObnoViaManager instance");
            // 障害時はサービス開始通知時に再接続を行う
            IntentFilter filter = new IntentFilter("jp.co.welrirel.android.robot.framework.server.action.ACTION_OBNOVIA_SERVICE_STARTED");
            // Registered as exported so broadcasts sent from other apps are delivered to it.
            context.registerReceiver(servoReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    public int getPose() {
        // -4 is the same value returned for unknown codes and by UnsupportedObnoVia.
        if (manager == null) {
            return -4;
        }

        int pose = manager.getPose();
        // Listed codes pass through unchanged and 4095 is mapped to 261. Any other value, for
        // example 6 or 4096, becomes -4.
        switch (pose) {
            case -3:
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 256:
            case 257:
            case 261:
            case 519:
                return pose;
            case 4095:
                return 261;
            default:
                return -4;
        }
    }

    @Override
    public int registerListener(ServoCallback listener) {
        try {
            callback = listener;
            // Returns 0 while registration waits for the service-started broadcast.
            if (manager == null) {
                registerPending = true;
                return 0;
            }
            // A RemoteException from this call is caught below, and the method returns -1.
            return manager.registerListener(this);
        } catch (RemoteException e) {
            DebugLog.logDebug(TAG, "registerListener: " + e.toString());
            return -1;
        }
    }

    @Override
    public void unregisterListener(ServoCallback listener) {
        try {
            // Clearing the pending flag stops the receiver from registering later.
            callback = null;
            if (manager == null) {
                registerPending = false;
                return;
            }
            manager.unregisterListener(this);
        } catch (RemoteException e) {
            DebugLog.logDebug(TAG, "unregisterListener: " + e.toString());
        }
    }

}
