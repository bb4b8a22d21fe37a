/*
 * Shows the deck over the lock screen and closes it on several signals. These are a fast leftward
 * fling that starts in the right quarter of the screen, a local SCREEN_OFF or USER_PRESENT
 * broadcast, a "finish" extra in a new intent, or some action bar choices while the keyguard is
 * locked. Every touch release is also sent as a local broadcast with its x position. Cards come
 * from addHolderDataWithArg, which builds them by reflection and skips an exclusion list. On
 * resume, and when the permission dialog is shown, a prepare_OK local broadcast is posted to run
 * after the current callback returns.
 */
package jp.co.welrirel.android.emopar.deck2

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.WindowManager
import app.bubble.BubbleDayList
import app.deck.UnlockDelay
import app.deck3.DeckScheduleData
import app.home.shortcut.HomeShortcutProvider
import app.keyguard.KeyguardStateHelper
import app.list.ListItem
import app.summary.SummaryCards
import app.util.DebugLog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import home.cards.HomeSummaryData
import jp.co.welrirel.android.emopar.gripsupporter.gadget.DelayedIntentSender
import kotlin.math.abs
import kotlin.reflect.KClass

class BrivaTecActivity2 : DeckActivity2() {

    private var receiver: BroadcastReceiver? = null
    /**
     * Set on ACTION_DOWN in the right quarter and cleared on ACTION_UP. While it is true, events
     * go to gestureDetector, so only gestures that begin near the right edge can reach the fling
     * check.
     */
    private var edgeTouched = false
    private var gestureDetector: GestureDetector? = null

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Finishes only on a leftward fling faster than 6000 that is more horizontal than
            // vertical. For example, velocityX -7000 with velocityY 2000 gives a ratio of 3.5 and
            // finishes, while velocityY 8000 gives 0.875 and does not. A velocityY of 0 makes the
            // ratio infinite, so that fling passes.
            if (velocityX < -6000.0f && abs(velocityX / velocityY) > 1.0f) {
                this@BrivaTecActivity2.finish()
            }
            return true
        }
    }

    /**
     * Card classes that addHolderDataWithArg returns on at once, without constructing anything.
     */
    private val ignoredClasses = listOf(
        DeckScheduleData::class,
        BubbleDayList::class,
        HomeSummaryData::class,
        HomeShortcutProvider::class,
        SummaryCards::class
    )

    /**
     * 除外対象以外のクラスについて、引数が一つのコンストラクタでカードを生成してデッキに追加し、表示を更新する。
     */
    override fun addHolderDataWithArg(clazz: KClass<*>, index: Int) {
        if (clazz in ignoredClasses) {
            return
        }
        for (constructor in clazz.constructors) {
            // Only one-parameter constructors are tried, and each is called with the application
            // context, so the parameter must accept a Context.
            if (constructor.parameters.size != 1) {
                continue
            }
            // The result is cast to ListItem, and lock-screen mode is set before isEmpty is
            // checked, so emptiness is judged with that mode already on.
            val item = constructor.call(applicationContext) as ListItem
            item.setLockScreenMode(true)
            // An empty card moves on to the class's next one-parameter constructor instead of
            // ending the search.
            if (item.isEmpty()) {
                continue
            }

            // The card is added and the adapter refreshed on the UI thread, so this method may run
            // on any thread.
            runOnUiThread {
                deckAdapter?.addItem(item)
                deckAdapter?.notifyDataSetChanged()
            }
            // 最初に追加できたカードで処理を終える。
            break
        }
    }

    override fun getAnalyticsScreenId(): Int = 5

    override fun showPermissionRequestDialog() {
        // The posted runnable runs only after this method returns, so prepare_OK is sent after the
        // superclass has shown its dialog.
        Handler().post { sendPrepareOk(this) }
        super.showPermissionRequestDialog()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            Point().let {
                windowManager.defaultDisplay.getSize(it)
                // Compares against three quarters of the display width in integer math; on a
                // 1080-pixel-wide display the edge zone begins past x 810.
                if (event.x > it.x * 3 / 4) {
                    edgeTouched = true
                }
            }
        }
        if (edgeTouched) {
            gestureDetector?.onTouchEvent(event)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // Clearing here ends the edge gesture, so the next gesture must start in the edge zone
            // again to reach the detector.
            edgeTouched = false

            Intent()
                .apply {
                    // Every release is broadcast with reason 4 and its x position, whether or not
                    // it began at the edge.
                    action = "jp.co.welrirel.android.keyguard.action.LOCKSCREEN_TOUCH_EVENT"
                    putExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_REASON", 4)
                    putExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_POSITION_X", event.x)
                }.let {
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(it)
                }
        }
        // Events always reach the normal view dispatch, even while they are also fed to the
        // gesture detector.
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gestureDetector = GestureDetector(applicationContext, gestureListener)

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        val intentFilter = IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF").apply {
            addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT")
        }
        // Either local action, SCREEN_OFF or USER_PRESENT, finishes the deck.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                this@BrivaTecActivity2.finish()
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver!!, intentFilter)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; nulling the field keeps the unregister to a
        // single call.
        receiver?.let {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it)
            receiver = null
        }
        super.onDestroy()
    }


    override fun onNewIntent(intent: Intent) {
        // Requesting finish does not stop super.onNewIntent from running afterwards.
        if (intent.hasExtra("finish")) {
            finish()
        }
        super.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (!KeyguardStateHelper.isKeyguardLocked(applicationContext)) {
            super.onOptionsItemSelected(item)
        } else {
            when (item.itemId) {
                2 -> {
                    // The !! throws if no delayed intent is returned; the intent passes through
                    // UnlockDelay.putUnlockDelay before it starts, and the deck finishes right
                    // after.
                    DelayedIntentSender.createTypedDelayedIntent(
                        applicationContext, item.intent,
                        "ActionBar", "Setting", true, true,
                        "brivatec"
                    )!!.also { intent ->
                        UnlockDelay.putUnlockDelay(intent)
                        startActivity(intent)
                        finish()
                    }
                    true
                }

                1 -> {
                    DelayedIntentSender.createTypedDelayedIntent(
                        applicationContext, item.intent,
                        "ActionBar", "Emopark", true, true,
                        "brivatec"
                    )!!.also { intent ->
                        UnlockDelay.putUnlockDelay(intent)
                        // Unlike item 2, a failed start here is caught and printed, and finish is
                        // skipped, so the deck stays open.
                        try {
                            startActivity(intent)
                            finish()
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    }
                    true
                }

                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

    override fun onResume() {
        super.onResume()
        // Differs from the dialog path only in writing a debug log under the LockDeckActivity2 tag
        // before broadcasting.
        Handler().post { sendPrepareOkLogged(this) }
    }

    companion object {
        private fun sendPrepareOk(activity: BrivaTecActivity2) {
            Intent("jp.co.welrirel.android.emopar.deck.brivatec.prepare_OK").let {
                LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(it)
            }
        }

        private fun sendPrepareOkLogged(activity: BrivaTecActivity2) {
            Intent("jp.co.welrirel.android.emopar.deck.brivatec.prepare_OK").let {
                DebugLog.debugLog("LockDeckActivity2", "sendIntent")
                LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(it)
            }
        }

    }

}
