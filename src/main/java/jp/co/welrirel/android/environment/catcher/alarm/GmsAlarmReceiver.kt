/*
 * Listens for the desk clock's alarm-alert and alarm-done broadcasts and forwards each received
 * intent, unchanged, through LocalBroadcastManager so in-process receivers can react to them.
 * register has to come before unregister, because Android throws IllegalArgumentException when
 * unregistering a receiver that is not registered.
 */
package jp.co.welrirel.android.environment.catcher.alarm

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.device2.Logger2

class GmsAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "GmsAlarmReceiver"
    }

    /**
     * registerReceiver's return value is passed straight through: the current sticky intent
     * matching the filter, or null when there is none.
     */
    fun register(context: Context): Intent? =
            IntentFilter().apply {
                addAction("com.google.android.deskclock.action.ALARM_ALERT")
                addAction("com.google.android.deskclock.action.ALARM_DONE")
            }.let {
                // The alarm broadcasts come from another app, so the receiver has to be registered
                // as exported to get them.
                @SuppressLint("UnspecifiedRegisterReceiverFlag", "InlinedApi")
                context.registerReceiver(this, it, Context.RECEIVER_EXPORTED)
            }

    fun unregister(context: Context) = context.unregisterReceiver(this)

    override fun onReceive(context: Context, intent: Intent) {
        Logger2.debug(TAG, "received:$intent")
        // The same Intent goes out with its clock action unchanged, so local receivers must filter
        // on those actions.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent)
    }
}
