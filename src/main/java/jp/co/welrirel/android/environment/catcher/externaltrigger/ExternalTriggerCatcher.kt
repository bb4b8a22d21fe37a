/*
 * Turns a local broadcast into a catcher event. While the catcher is started, a receiver listens
 * on the in-process LocalBroadcastManager for the send-external-trigger action. It dispatches each
 * intent it gets as an ExternalTrigger event that carries only the EXTRA_EVENTID string. The same
 * receiver instance is registered in onCatcherStart and unregistered in onCatcherStop, so start
 * and stop must alternate.
 */
package jp.co.welrirel.android.environment.catcher.externaltrigger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.co.welrirel.android.environment.catcher.AbstractCatcher
import app.device2.Logger2

class ExternalTriggerCatcher : AbstractCatcher() {

    companion object {
        @JvmStatic
        fun getTriggerName(): String {
            return "ExternalTrigger"
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger2.debug("ExternalTriggerCatcher", "[DEBUG] receive: $intent")
            // If the intent or its extra is missing, the bundle holds a null EXTRA_EVENTID, and
            // the event is still dispatched.
            dispatchEvent("ExternalTrigger", Bundle().apply {
                putString("EXTRA_EVENTID", intent?.getStringExtra("EXTRA_EVENTID"))
            })
        }
    }

    override fun onCatcherStart(): Int {
        with (LocalBroadcastManager.getInstance(getContext())) {
            registerReceiver(receiver, IntentFilter("jp.co.welrirel.android.environment.action.SEND_EXTERNAL_TRIGGER"))
        }
        return super.onCatcherStart()
    }

    override fun onCatcherStop(): Int {
        with (LocalBroadcastManager.getInstance(getContext())) {
            // Must pair with the registration in onCatcherStart.
            unregisterReceiver(receiver)
        }
        return super.onCatcherStop()
    }
}
