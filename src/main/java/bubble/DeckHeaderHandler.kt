/*
 * Drives the deck's header card from messages posted to this handler: each message code updates
 * one part of the card, which is the step progress ring, the step count, the weather title or the
 * speech bubbles. Code 5 records a start time and slides the progress ring, weather title and step
 * text in. Later bubble animations measure their delays from that same start time, so a bubble
 * posted some time after code 5 waits less and stays in step with the header. When the last bubble
 * finishes animating, or 130 ms after an empty bubble list, a local ANIMATION_START broadcast
 * tells the rest of the deck to continue. Tap listeners set here open the pedometer app, bubble
 * actions, the GPS dialog or the home settings screen.
 */
package bubble

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.deck.DeckUtils
import app.util.DebugLog
import app.anim.SmoothInterpolator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck.CircleProgressView2
import jp.co.welrirel.android.emopar.preference.HomeConfirmActivity
import jp.co.welrirel.android.systemwrapper.PedometerPackageFinder

/**
 * The no-argument Handler constructor binds to the looper of the thread that creates this object,
 * so every view update in handleMessage runs on that thread.
 */
class DeckHeaderHandler(val itemView: View, private val isFromHome: Boolean)
    : Handler()
{
    companion object {

        /**
         * Shows the GPS prompt only when no fragment with the "gps_prompt_dialog" tag is attached,
         * so repeated taps on the title do not stack dialogs. The dialog cannot be dismissed by
         * back or an outside touch.
         */
        private fun showGpsDialog(
            context: Context, headData: HeadData, handler: DeckHeaderHandler, view: View
        ) {
            val activity = context as Activity
            val manager = activity.fragmentManager

            if (manager != null && manager.findFragmentByTag("gps_prompt_dialog") == null) {
                DeckHeaderHolder.LocationModeDialog().let {
                    it.headData = headData
                    it.handler = handler
                    it.isCancelable = false
                    it.show(manager, "gps_prompt_dialog")
                }
            }
        }

        private fun openPedometer(
            context: Context, pedometerIntent: Intent, stepsStr: String,
            handler: DeckHeaderHandler, view: View
        ) {
            DeckUtils.openIntentWithBubble(
                context as Activity,
                pedometerIntent, "Headline", stepsStr, handler.isFromHome
            )
        }

        /**
         * Opens the home confirmation screen and passes a Location built from fixed coordinates as
         * its "location" extra.
         */
        private fun openHomeSettings(context: Context, view: View) {
            Intent(context, HomeConfirmActivity::class.java).let {
                Location("deckCurrentLocation").apply {
                    latitude = 35.675894
                    longitude = 139.744866
                }.let { location ->
                    it.putExtra("location", location)
                }
                context.startActivity(it)
            }
        }

        /**
         * Hands the bubble's intent and text to DeckUtils, using an empty string when the message
         * is null, and then lets the bubble run its own action.
         */
        private fun openBubbleAction(
            context: Context,
            intent: Intent?, bubble: Bubble, handler: DeckHeaderHandler, view: View
        ) {
            context as AppCompatActivity
            DeckUtils.openIntentWithBubble(
                context, intent, "DeckHead", bubble.message.orEmpty(), handler.isFromHome
            )
            bubble.onAction(context)
        }

        /**
         * Places bubbleView directly below aboveBubble by giving it a top margin equal to the
         * upper bubble's height plus both of its vertical margins. For example, a 60 px bubble
         * with 8 px margins top and bottom gives 76 px. The height is only valid after layout, so
         * the caller runs this from a posted runnable.
         */
        private fun alignBubbleTop(
            aboveBubble: TextView, aboveBubbleParams: RelativeLayout.LayoutParams,
            bubbleView: TextView
        ) {
            // 上のバブルの高さ + マージントップ + マージンボトムを上マージンにする
            val topMargin = aboveBubble.height +
                    aboveBubbleParams.topMargin +
                    aboveBubbleParams.bottomMargin

            (bubbleView.layoutParams as RelativeLayout.LayoutParams)
                .topMargin = topMargin
        }

        /**
         * Broadcasts the same ANIMATION_START signal that the last bubble's AlphaAnimListener
         * sends. It is used when there are no bubbles to send it.
         */
        private fun sendAnimationStart(context: Context) {
            val intent = Intent("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START").apply {
                putExtra("Index", 1)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Set when code 5 arrives. Until then it is 0, so elapsedTime equals the full wall-clock time
     * and every computed start delay falls to 0.
     */
    private var startTime = 0L

    protected val elapsedTime: Long
        get() = System.currentTimeMillis() - startTime

    /**
     * Makes the view visible as soon as its fade starts, because layoutBubbles leaves bubbles
     * INVISIBLE. Only the listener marked isLast sends the ANIMATION_START broadcast, so the
     * signal goes out once per bubble set.
     */
    private class AlphaAnimListener(
        private val view: View,
        private val isLast: Boolean,
        private val handler: DeckHeaderHandler
    ) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            if (isLast) {
                val intent = Intent("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START").apply {
                    putExtra("Index", 1)
                }
                LocalBroadcastManager.getInstance(
                    handler.itemView.context
                ).sendBroadcast(intent)
            }
        }

        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

    }

    /**
     * Chooses which of the three bubble views are used and records the chosen view id in each
     * Bubble's count field, which handleMessage later uses to find the view. The weather block's
     * height and top margin grow with the number of bubbles so the bubbles fit above it. Used
     * views are left INVISIBLE and unused ones GONE, so the fade-in can reveal them.
     */
    private fun layoutBubbles(list: List<Bubble>) {
        val context = itemView.context

        val v1 = itemView.findViewById<TextView>(R.id.bubble1)
        val v2 = itemView.findViewById<TextView>(R.id.bubble2)
        val v3 = itemView.findViewById<TextView>(R.id.bubble3)
        val weatherView =
            itemView.findViewById<View>(R.id.weather_layout)
        val layoutParams: RelativeLayout.LayoutParams? =
            weatherView?.layoutParams as RelativeLayout.LayoutParams?

        when (list.size) {
            // With no bubbles the weather block keeps its 100 dp height and sits only 46 dp down,
            // since nothing has to fit above it.
            0 -> {
                // Bubble無し
                v1?.visibility = View.GONE
                v2?.visibility = View.GONE
                v3?.visibility = View.GONE

                // 天気部の高さ
                layoutParams?.height = DeckUtils.dpToPx(context, 100)
                // 天気部とピードメータ間のマージン
                layoutParams?.let {
                    it.topMargin =
                        DeckUtils.dpToPx(context, 46)
                }
            }
            // A single bubble uses bubble1 with a 22 dp top margin. The weather block keeps its
            // 100 dp height but moves down to 126 dp.
            1 -> {
                // Bubble 1つ
                v1?.visibility = View.INVISIBLE
                v2?.visibility = View.GONE
                v3?.visibility = View.GONE

                list[0].count = R.id.bubble1
                v1?.let {
                    (it.layoutParams as RelativeLayout.LayoutParams).let { param ->
                        param.topMargin =
                            DeckUtils.dpToPx(
                                context, 22
                            )
                    }
                    // 天気部の高さ
                    layoutParams?.height = DeckUtils.dpToPx(
                        context,
                        100
                    )

                    // 天気部とピードメータ間のマージン
                    layoutParams?.let {
                        it.topMargin =
                            DeckUtils.dpToPx(context, 126)
                    }
                }
            }
            // Two bubbles skip bubble1 and use bubble2 and bubble3, with bubble2 given the 22 dp
            // top offset. The weather block grows to 132 dp.
            2 -> {
                // Bubble 2つ
                v1?.visibility = View.GONE
                v2?.visibility = View.INVISIBLE
                v3?.visibility = View.INVISIBLE

                list[0].count = R.id.bubble2
                list[1].count = R.id.bubble3
                v2?.let {
                    (it.layoutParams as RelativeLayout.LayoutParams).let { param ->
                        param.topMargin =
                            DeckUtils.dpToPx(
                                context, 22
                            )
                    }
                }

                // 天気部の高さ
                layoutParams?.height = DeckUtils.dpToPx(
                    context,
                    132
                )
                // 天気部とピードメータ間のマージン
                layoutParams?.let {
                    it.topMargin =
                        DeckUtils.dpToPx(context, 126)
                }
            }
            // Three bubbles use all three views in order, and the weather block grows to 190 dp.
            // No top margin is set here; handleMessage later stacks each bubble under the previous
            // one.
            3 -> {
                // Bubble 3つ
                v1?.visibility = View.INVISIBLE
                v2?.visibility = View.INVISIBLE
                v3?.visibility = View.INVISIBLE

                list[0].count = R.id.bubble1
                list[1].count = R.id.bubble2
                list[2].count = R.id.bubble3

                // 天気部の高さ
                layoutParams?.height = DeckUtils.dpToPx(
                    context,
                    190
                )
                // 天気部とピードメータ間のマージン
                layoutParams?.let {
                    it.topMargin =
                        DeckUtils.dpToPx(context, 126)
                }
            }
        }
    }

    /**
     * Fades the whole header card in over 300 ms and makes it visible when the fade starts. It
     * runs after every bubble update (code 4).
     */
    protected fun fadeInView() {
        ObjectAnimator.ofFloat(
            itemView, "alpha", 0f, 1f
        ).run {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    itemView.visibility = View.VISIBLE
                }
            })
            duration = 300L
            start()
        }
    }

    /**
     * Plays a 200 ms fade from transparent plus a slide down from 24 dp above into place. The
     * requested delay counts from startTime, not from now. For example, with a delay of 160 ms
     * requested 50 ms after code 5, the set starts after 110 ms. A negative result is clamped to
     * 0.
     */
    private fun slideFadeIn(view: View, delay: Long, isLast: Boolean) {
        ObjectAnimator.ofFloat(
            view, "alpha", 0f, 1f
        ).apply {
            addListener(AlphaAnimListener(view, isLast, this@DeckHeaderHandler))
        }.let { alphaAnimator ->
            ObjectAnimator.ofFloat(
                view, "translationY",
                DeckUtils.dpToPx(itemView.context, -24).toFloat(), 0f
            ).let { translateAnimator ->
                AnimatorSet().apply {
                    startDelay = Math.max(delay - elapsedTime, 0L)
                    duration = 200L
                    interpolator = SmoothInterpolator()
                    playTogether(alphaAnimator, translateAnimator)
                }.let {
                    it.start()
                }
            }
        }
    }

    /**
     * Message codes: 1 animates the progress ring to a Float, 2 updates the weather title from
     * HeadData, 3 sets the step text from a String, 4 lays out a List of Bubble, 5 starts the
     * intro animation, and 6 reloads HeadData settings. msg.obj must have the matching type or the
     * cast throws.
     */
    override fun handleMessage(msg: Message) {
        itemView.context.let {
            when (msg.what) {

                // 進捗表示の更新
                1 -> {
                    itemView.findViewById<CircleProgressView2>(R.id.progress).let { progressView ->
                        val steps = msg.obj as Float
                        progressView.animateTo(steps, null, -1L, true)
                    }
                }

                // 歩数の更新
                3 -> {
                    val steps = msg.obj as String
                    itemView.findViewById<TextView>(R.id.textview_item_head_data_steps).run {

                        text = steps

                        // 歩数表示タップで歩数計トップページへ遷移
                        val pedometerIntent = Intent()
                        // If no installed pedometer package is found, the intent keeps no
                        // component and no extras, but the tap listener below is still set and
                        // receives that empty intent.
                        PedometerPackageFinder.findInstalledPackage(it)?.let { pack ->
                            pedometerIntent
                                .setClassName(pack, pack + ".PedometerMainActivity")
                                .putExtra("VIEW_TAB", "WALKINFO")
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                )
                        }
                        this.setOnClickListener { v ->
                            openPedometer(it, pedometerIntent, steps, this@DeckHeaderHandler, v)
                        }

                    }
                }

                // バブルの更新
                4 -> {
                    val bubbles = msg.obj as List<Bubble>

                    // This must run before the loop, because it fills in each bubble's count with
                    // the view id the loop looks up.
                    layoutBubbles(bubbles)

                    for ((i, bubble) in bubbles.withIndex()) {
                        itemView.findViewById<TextView?>(bubble.count)?.let { bubbleView ->
                            bubbleView.setBackgroundResource(bubble.getIconRes())
                            bubbleView.setTextColor(
                                ContextCompat.getColor(
                                    it, bubble.colorRes
                                )
                            )
                            // Style 4 bubbles get a horizontal padding from a dimension resource,
                            // and their message is parsed as compact HTML. All other styles show
                            // the message as plain text.
                            if (bubble.style == 4) {
                                // 成長お知らせ用処理
                                it.resources.getDimensionPixelSize(R.dimen.deck_growth_bubble_h_margin).let { margin ->
                                    bubbleView.setPaddingRelative(
                                        margin,
                                        bubbleView.paddingTop,
                                        margin,
                                        bubbleView.paddingBottom
                                    )
                                }
                                bubbleView.text =
                                    Html.fromHtml(
                                        bubble.message, Html.FROM_HTML_MODE_COMPACT
                                    )
                            } else {
                                bubbleView.text = bubble.message
                            }

                            val bubbleIntent = bubble.getIntent()

                            bubbleView.setOnClickListener { v ->
                                openBubbleAction(
                                    it, bubbleIntent, bubble, this@DeckHeaderHandler, v
                                )
                            }

                            // Each bubble after the first is stacked under the previous bubble's
                            // view, which is found through that bubble's count.
                            if (i != 0) {
                                // 2つ以上の場合
                                itemView.findViewById<TextView?>(
                                    bubbles[i - 1].count
                                )?.let { above ->

                                    (above.layoutParams as RelativeLayout.LayoutParams).let { param ->
                                        // ウィジェットの開始位置を明確にするため
                                        // ウィジェットの構築が終了してから、実行
                                        above.post {
                                            alignBubbleTop(
                                                above, param, bubbleView
                                            )
                                        }

                                    }
                                } ?: DebugLog.d("DeckHeadHandler", "DEV abovebubbleView is null")
                            }

                            // Delays are 130, 160 and 190 ms for indices 0 to 2, so the bubbles
                            // cascade. Only the last index sends the ANIMATION_START broadcast
                            // when it ends.
                            slideFadeIn(
                                bubbleView, 100 + (i + 1) * 30L,
                                i == bubbles.lastIndex
                            )
                        }
                    }

                    // Bubble無しの場合、ウェザーのアニメーション処理が発生しないため
                    if (bubbles.isEmpty()) {
                        // Uses a new Handler on the current thread so that an empty bubble list
                        // still sends the broadcast, after a 130 ms delay that matches the first
                        // bubble's delay.
                        android.os.Handler().postDelayed(
                            { sendAnimationStart(it) },
                            130L
                        )
                    }

                    fadeInView()
                }

                // 設定の再読み込み
                6 -> {
                    val data = msg.obj as HeadData
                    data.reloadSettings(it)
                }

                // 天気タイトルの更新
                2 -> {
                    val data = msg.obj as HeadData
                    val title = itemView.findViewById<TextView>(R.id.textView_weather_data_title)
                    val weatherIconSizePx = DeckUtils.dpToPx(it, 30)
                    // The title text is set only when the icon drawable resolves. The icon is
                    // drawn above the text at a fixed 30 dp square.
                    ResourcesCompat.getDrawable(it.resources, data.settings.iconImageId, null)?.let { drawable ->
                        drawable.setBounds(0, 0, weatherIconSizePx, weatherIconSizePx)

                        title.setCompoundDrawables(null, drawable, null, null)
                        title.text = data.settings.locationText
                    }
                    // The title's tap action follows the settings' action type. Any other type
                    // clears the listener, so a listener from an earlier update does not remain.
                    when (data.settings.actionType) {
                        DeckHeaderAction.GPS_SETTING -> {
                            DebugLog.d("DeckHeaderHolder", "set GPS listener")
                            title.setOnClickListener { view ->
                                showGpsDialog(it, data, this@DeckHeaderHandler, view)
                            }
                        }

                        DeckHeaderAction.HOME_SETTING -> {
                            DebugLog.d("DeckHeaderHolder", "set Home listener")
                            title.setOnClickListener { view ->
                                openHomeSettings(it, view)
                            }
                        }
                        else -> {
                            title.setOnClickListener(null)
                        }
                    }
                }

                // 表示開始アニメーション
                5 -> {
                    // The three header views share one startTime and a 100 ms delay, so they
                    // appear together. The bubbles' larger delays, measured from the same time,
                    // make them follow after.
                    itemView.findViewById<CircleProgressView2>(R.id.progress).let { progressView ->
                        itemView.findViewById<TextView>(R.id.textView_weather_data_title).let { weatherTitle ->
                            itemView.findViewById<TextView>(R.id.textview_item_head_data_steps).let { stepsText ->

                                startTime = System.currentTimeMillis()

                                slideFadeIn(progressView, 100L, false)
                                slideFadeIn(weatherTitle, 100L, false)
                                slideFadeIn(stepsText, 100L, false)
                            }
                        }
                    }
                }

            }
        }
    }
}
