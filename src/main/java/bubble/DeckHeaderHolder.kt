/*
 * Builds and animates the header row at the top of the deck, driven by a HeadData item. bind
 * creates one DeckHeaderHandler per holder and hands the data to bindHeadData. bindHeadData posts
 * numbered messages (progress, data, step count and at most three bubbles) from a worker thread so
 * the handler can update the views. onResume re-posts selected messages with delays, animates
 * completed bubbles off the header and re-checks the background location permission. Two balloons
 * may overlay itemView, a background-location prompt and a one-time tip, and both assume itemView
 * is a RelativeLayout inside an Activity.
 */
package bubble

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.list.BaseHolder
import app.list.ListItem
import app.db.PedometerDao
import app.util.DebugLog
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.ExplainBackgroundActivity
import jp.co.welrirel.android.environment.db.data.PedometerData
import jp.co.welrirel.android.systemwrapper.SecureSettingsWrapper
import kotlin.concurrent.thread
import settings.AppPreferences

/**
 * デッキ上端に表示するホームボタン
 */
internal class DeckHeaderHolder(inflater: LayoutInflater, rootView: ViewGroup) :
    BaseHolder(inflater, rootView, R.layout.deck_header) {
    /**
     * Balloon views currently added to itemView, kept so they can be removed later; null when not
     * shown. The tip uses z 5dp and the background balloon 6dp, so the background prompt draws
     * above the tip.
     */
    private var tipView: View? = null
    private var backgroundView: View? = null

    /**
     * 保持中のUIデータ
     */
    private var headData: HeadData? = null

    /**
     * Progress value last sent to the handler. onResume only re-animates the gauge when
     * HeadData.progress is above it, then updates it so the same rise is not animated twice.
     */
    private var lastTime = 0f

    /**
     * ハンドラ
     */
    private lateinit var deckHeadHandler: DeckHeaderHandler

    /**
     * バックグラウンド位置情報の権限を確認してバルーンの表示を切り替える
     */
    private fun checkBackgroundLocation(context: Context) {
        // The flag is set to true exactly when ACCESS_BACKGROUND_LOCATION is not granted and then
        // read back, so the branch follows the permission state. A missing permission shows the
        // background balloon; a granted one removes it and lets the tip balloon appear on the UI
        // thread.
        val pref = AppPreferences.getInstance()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pref.putBoolean("BalloonBackgroundEnable", true)
        } else {
            pref.putBoolean("BalloonBackgroundEnable", false)
        }
        if (pref.getBoolean("BalloonBackgroundEnable", false)) {
            addBackgroundBalloon(context)
        } else {
            removeBackgroundViewOnUi()
            (itemView.context as Activity).runOnUiThread { showTipBalloon() }
        }

    }

    /**
     * Moves the view toward (toX, toY) while shrinking it to 20% and fading it out, then removes
     * it from itemView. Translation is relative to the start, so a view at x=100, y=20 sent to
     * (315, 80) gets translationX 0→215 and translationY 0→60.
     */
    private fun animateDelete(view: View, toX: Float, toY: Float) {
        val oldx = view.x
        val oldy = view.y
        DebugLog.debugLog("DeckHeaderHolder", "deleteAnim from $oldx,$oldy to $toX, $toY")
        val values = arrayOf(
            PropertyValuesHolder.ofFloat("translationX", 0f, toX - oldx),
            PropertyValuesHolder.ofFloat("translationY", 0f, toY - oldy),
            PropertyValuesHolder.ofFloat("scaleX", 1f, 0.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1f, 0.2f)
        )
        val alphaA = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)

        val animatorA = ObjectAnimator.ofPropertyValuesHolder(view, *values)
        val animatorB = ObjectAnimator.ofPropertyValuesHolder(view, alphaA)
        val animatorSet = AnimatorSet()

        // 1つ目のアニメーション（移動、拡縮）：3000ms、2つ目のアニメーション（透過）：2000ms
        animatorA.interpolator =
            AnimationUtils.loadInterpolator(itemView.context, android.R.interpolator.fast_out_slow_in)
        // The fade (2000 ms) runs together with the move and finishes first. Removal hangs on the
        // longer 3000 ms move, so the view is already transparent when it leaves the layout.
        animatorA.duration = 3000
        animatorB.duration = 2000
        // アニメーション終了後にビューを削除
        animatorA.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                (itemView as ViewGroup).removeView(view)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        val list = ArrayList<Animator>().apply {
            add(animatorA)
            add(animatorB)
        }
        // Starting the set through runOnUiThread lets this be called from any thread.
        animatorSet.playTogether(list)
        (itemView.context as Activity).runOnUiThread { animatorSet.start() }
    }

    /**
     * UIスレッドでバルーンを外す
     */
    private fun removeBackgroundViewOnUi() {
        val activity = itemView.context as Activity
        // Does nothing when no balloon is shown. The field is cleared inside the posted block,
        // only after the view has been removed.
        if (backgroundView != null) {
            activity.runOnUiThread {
                (itemView as RelativeLayout).removeView(backgroundView)
                backgroundView = null
            }
        }
    }

    private fun removeTipBalloon() {
        // Leaves the layout untouched when no tip is shown, but always clears the field.
        tipView?.let {
            (itemView as RelativeLayout).removeView(it);
        }
        tipView = null
    }

    private fun addBackgroundBalloon(context: Context) {
        val activity = itemView.context as Activity
        // Only one background balloon is created. backgroundView is assigned right away, before
        // the posted addView runs, so a second call in the meantime does not inflate another.
        // Tapping the balloon dismisses it, and its button opens ExplainBackgroundActivity.
        if (backgroundView == null) {
            val containerView = itemView as RelativeLayout
            val tempView = LayoutInflater.from(itemView.context).inflate(
                R.layout.background_setting, containerView, false
            )
            tempView.setOnClickListener {
                removeBackgroundViewOnUi()
            }
            tempView.findViewById<Button>(R.id.btnSetting).let {
                it.setOnClickListener {
                    activity.startActivity(
                        Intent(
                            context,
                            ExplainBackgroundActivity::class.java
                        )
                    )
                }
            }
            tempView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            tempView.z = dpToPx(6)

            activity.runOnUiThread {
                containerView.addView(tempView)
            }

            backgroundView = tempView
        }
    }

    private fun showTipBalloon() {
        val pref = AppPreferences.getInstance()
        // The flag is cleared as soon as it is read, so the tip shows at most once each time
        // BalloonTipsEnable is set to true.
        var mIsEnableBalloon = pref.getBoolean("BalloonTipsEnable", false)
        pref.putBoolean("BalloonTipsEnable", false)
        if (mIsEnableBalloon) {
            val parent = itemView as RelativeLayout
            val tempView = LayoutInflater.from(itemView.context).inflate(
                R.layout.deck_tips, parent, false
            )
            tempView.setOnClickListener {
                mIsEnableBalloon = false
                removeTipBalloon()
            }
            tempView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            tempView.z = dpToPx(5)
            // Unlike the background balloon, this adds the view directly, so the call must already
            // be on the UI thread; checkBackgroundLocation posts it there.
            parent.addView(tempView)
            tipView = tempView
        }
    }

    /**
     * 設定を読み込んでUIに反映する
     **/
    private fun bindHeadData(data: HeadData) {
        val context: Context = itemView.context
        headData = data
        lastTime = data.progress
        // The worker sends codes 5, 1 (progress), 2 (data), 3 (step text via sendStepCount) and 4
        // in that order. A Handler delivers undelayed messages from one thread in the order they
        // are sent. The pedometer read in sendStepCount also runs here, off the calling thread.
        thread {
            var message = deckHeadHandler.obtainMessage(5)
            deckHeadHandler.sendMessage(message)
            val progressMessage = deckHeadHandler.obtainMessage(1)
            progressMessage.obj = data.progress
            deckHeadHandler.sendMessage(progressMessage)
            message = deckHeadHandler.obtainMessage(2)
            message.obj = data
            deckHeadHandler.sendMessage(message)
            this@DeckHeaderHolder.sendStepCount(context)
            var bubbles = data.items
            // Only the first three bubbles are sent: with five items, the handler receives items 0
            // to 2.
            if (bubbles.size > 3) {
                bubbles = bubbles.subList(0, 3)
            }
            val bubblesMessage = deckHeadHandler.obtainMessage(4)
            bubblesMessage.obj = bubbles
            deckHeadHandler.sendMessage(bubblesMessage)
        }
        // Runs on the calling thread while the worker may still be sending its messages.
        checkBackgroundLocation(context)
    }

    private fun sendStepCount(context: Context) {
        // With no record for today the handler gets "-". Otherwise it gets the step count
        // formatted with notification_format, sent as code 3.
        val data: PedometerData? = PedometerDao.getTodayData(context)
        val stepString: String = if (data == null) {
            "-"
        } else {
            val format = context.getString(R.string.notification_format)
            String.format(format, data.step)
        }

        val msg = deckHeadHandler.obtainMessage(3)
        msg.obj = stepString
        deckHeadHandler.sendMessage(msg)
    }

    override fun onRecycle() {
        super.onRecycle()
        // Drops the background balloon so a recycled holder does not carry it into its next bind.
        removeBackgroundViewOnUi()
    }

    override fun onResume() {

        // For HOME_SETTING, the data is re-sent as code 6 after 500 ms and as code 2 after 550 ms,
        // so code 6 is handled first. Other action types, or no bound data, send nothing here.
        when (headData?.settings?.actionType) {
            DeckHeaderAction.HOME_SETTING -> {
                var message = deckHeadHandler.obtainMessage(6)
                message.obj = headData
                deckHeadHandler.sendMessageDelayed(message, 500)
                message = deckHeadHandler.obtainMessage(2)
                message.obj = headData
                deckHeadHandler.sendMessageDelayed(message, 550)
            }
            else -> {
            }
        }
        headData?.let { holder ->
            //完了表示しているものがあれば削除
            holder.items.forEach {
                // A bubble's view is looked up using its count as the view id. Completed bubbles
                // still on screen fly toward (315, 80) and are removed when their animation ends.
                if (it.isCompleted) {
                    val v: View? = itemView.findViewById(it.count)
                    if (v != null) {
                        animateDelete(v, 315.0f, 80.0f)
                    }
                }
            }
            //未達成歩数の変化があれば多少の時間をおいてからゲージアニメ
            headData?.let { data ->
                if (data.progress > lastTime) {
                    val message = deckHeadHandler.obtainMessage(1)
                    message.obj = data.progress
                    deckHeadHandler.sendMessageDelayed(message, 2000)
                    lastTime = data.progress
                }
            }
            // Step text and permission state are refreshed on every resume, but the whole block is
            // skipped until headData has been bound.
            sendStepCount(itemView.context)
            checkBackgroundLocation(itemView.context)
        }
    }

    override fun bind(data: ListItem) {

        // bindHeadData and onResume send every message through this handler, so it must exist
        // before the first bindHeadData. Later binds reuse the same instance.
        if (!this::deckHeadHandler.isInitialized) {
            deckHeadHandler = DeckHeaderHandler(itemView, isBrivaTec)
        }
        if (data is HeadData) {
            bindHeadData(data)
        } else {
            // Items of any other type are not bound, and headData keeps its previous value.
            reportUnsupported(data, DeckHeaderHolder::class.java.simpleName)
        }
    }

    /**
     * Dialog asking to change the system location mode. The caller sets headData and handler
     * before showing it; if handler stays null, dismissal sends nothing.
     */
    internal class LocationModeDialog : DialogFragment() {

        var headData: HeadData? = null
        var handler: DeckHeaderHandler? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.permission_dialog_title)
            builder.setMessage(R.string.permission_dialog_message)
            // OK writes "location_mode" through SecureSettingsWrapper. A SecurityException is only
            // printed, so the dialog still closes normally.
            builder.setPositiveButton(R.string.permission_dialog_ok) { dialog, which ->
                try {
                    // システム設定の「位置情報モード」を書き換える
                    SecureSettingsWrapper.putInt(activity, "location_mode", 3)
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
            builder.setNegativeButton(R.string.permission_dialog_cancel, null)
            return builder.create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            // Runs on every dismissal, whether OK, Cancel or an outside tap. The location bubble
            // settings are re-read and re-sent as code 2 whether or not the mode changed; with a
            // null headData, the message still goes out with a null obj.
            headData?.reloadSettings(activity.applicationContext)
            handler?.let {
                val message = it.obtainMessage(2)
                message.obj = headData
                it.sendMessage(message)
            }
            super.onDismiss(dialog);
        }
    }

    companion object
}
