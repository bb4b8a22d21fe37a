/*
 * Relays broadcasts into the app's local broadcast channel under renamed actions taken from
 * BroadcastRepeater.INTENT_MAP. The receiver is registered as exported for every map key when the
 * catcher starts and unregistered when it stops, so those two calls must be paired. Each matching
 * intent has its action replaced by the mapped value and is then sent through
 * LocalBroadcastManager.
 */
package jp.co.welrirel.android.environment.catcher.broadcast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import jp.co.welrirel.android.environment.catcher.AbstractCatcher
import jp.co.welrirel.android.environment.db.contact.BroadcastRepeater

class BroadcastRepeaterCatcher : AbstractCatcher() {

    companion object {
        @JvmStatic
        val TAG = "BroadcastRepeater"
    }

    /**
     * The filter is built once, when the catcher is constructed, so map keys added later are not
     * listened for.
     */
    private val filter = IntentFilter().also {
        BroadcastRepeater.INTENT_MAP.keys.forEach { key ->
            it.addAction(key)
        }
    }

    private val receiver = RepeaterReceiver()

    override fun onCatcherStart(): Int {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        return super.onCatcherStart()
    }

    override fun onCatcherStop(): Int {
        context.unregisterReceiver(receiver)
        return super.onCatcherStop()
    }

    internal class RepeaterReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null) {
                if (BroadcastRepeater.INTENT_MAP.containsKey(intent!!.action)) {
                    LocalBroadcastManager.getInstance(context)?.apply {
                        // The received Intent is changed in place, so its extras and data travel
                        // with it. For example, a key action A mapped to B reaches the local
                        // receivers that listen for B.
                        intent.action = BroadcastRepeater.INTENT_MAP.get(intent.action)
                        sendBroadcast(intent)
                    }
                }
            }
        }
    }

}
