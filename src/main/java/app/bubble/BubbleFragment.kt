/*
 * Shows one day's bubbles as a staggered two-column list that fades in item by item. The fragment
 * receives its list and page tag through arguments set by create. onCreateView returns an empty
 * container at once, while a background thread inflates each bubble and posts it to the UI thread.
 * Every posted view is added invisible and handed to scheduleFadeIn, whose delay is counted from
 * when that thread started, so views built late keep the intended spacing. With no bubbles, a
 * single empty-state message fades in instead.
 */
package app.bubble

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.anim.SmoothInterpolator
import app.deck.DeckUtils
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck.BubbleImageView
import kotlin.concurrent.thread

class BubbleFragment : Fragment() {
    /**
     * Page index supplied by create; it is copied onto the returned container view's tag.
     */
    private var tag = -1
    var bubbles: ArrayList<BubbleItem>? = null
        private set
    /**
     * Set when the background build starts; elapsedMillis measures against it to shorten each
     * fade-in delay.
     */
    private var startTime: Long = 0

    private fun elapsedMillis() = System.currentTimeMillis() - startTime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = arguments.getInt("tag")
        bubbles = arguments.getParcelableArrayList<BubbleItem>("bubble_list")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflater ?: return null
        val containerView = inflater.inflate(R.layout.bgm_tab_pager_bubble, container, false) as FrameLayout
        val host = activity
        thread {
            startTime = System.currentTimeMillis()
            val list = bubbles
            if (list != null && !list.isEmpty()) {
                val leftMargin = host.resources.getDimensionPixelSize(R.dimen.balloon_left_margin)
                val offset = host.resources.getDimensionPixelSize(R.dimen.balloon_offset)
                for ((i, data) in list.withIndex()) {
                    val bubbleView = inflateBubble(inflater, data, containerView)
                    val p = bubbleView.layoutParams as FrameLayout.LayoutParams
                    // Bubbles alternate between the start and end side, two per row
                    if (i % 2 == 0) {
                        p.gravity = Gravity.START
                        p.marginStart = leftMargin
                        p.topMargin = offset * (i / 2)
                    } else {
                        p.gravity = Gravity.END
                        p.marginEnd = leftMargin
                        // Row is i / 2, so i = 3 lands on row 1 at the end side, with topMargin =
                        // offset plus balloon_even_top_margin, sitting lower than its start-side
                        // partner.
                        p.topMargin = offset * (i / 2) + host.resources.getDimensionPixelSize(R.dimen.balloon_even_top_margin)
                    }
                    host.runOnUiThread {
                        bubbleView.visibility = View.INVISIBLE
                        containerView.addView(bubbleView)
                        // The delay grows 30 ms per index starting at 60 ms: i = 0 waits 60 ms and
                        // i = 4 waits 180 ms, before time already spent is subtracted.
                        scheduleFadeIn(bubbleView, 30L * (i + 2))
                    }
                }
            } else {
                val message = inflater.inflate(R.layout.bgm_tab_pager_bubble_empty, container, false)
                host.runOnUiThread {
                    message.visibility = View.INVISIBLE
                    containerView.addView(message)
                    scheduleFadeIn(message, 30L * 2)
                }
            }
        }
        // The tag is set and the container returned before the thread attaches any child views.
        containerView.tag = tag
        return containerView
    }

    private fun inflateBubble(inflater: LayoutInflater, item: BubbleItem, parent: ViewGroup?): View {
        val layout = inflater.inflate(R.layout.bgm_tab_pager_bubble_item, parent, false)

        val message = layout.findViewById<TextView>(R.id.bubble_message)
        val text = item.text
        // Styled text takes precedence over the plain title; with neither, the message view keeps
        // its layout text.
        if (text != null) {
            message.text = text.toString()
        } else if (item.title != null) {
            message.text = item.title
        }

        val icon = layout.findViewById<ImageView>(R.id.bubble_icon)
        icon.setImageResource(item.iconResId)

        val intent = item.intent
        if (intent != null) {
            // Uses the same precedence as the displayed message, falling back to an empty string.
            val description = if (item.text != null) item.text.toString() else item.title ?: ""
            layout.setOnClickListener {
                DeckUtils.openIntentWithBubble(activity, intent, "Emolog", description)
            }
        }

        val bubble = layout.findViewById<BubbleImageView>(R.id.image)
        val bitmap = item.loadBitmap(layout.context)
        // A bubble background is shown when a resource id is set or a thumbnail loads, and a
        // loaded bitmap wins over the resource. The text turns white over it; otherwise it uses
        // the item's own colour.
        if (item.bubbleResId != 0 || bitmap != null) {
            bubble.visibility = View.VISIBLE
            message.setTextColor(Color.WHITE)
            val width = layout.resources.getDimensionPixelSize(R.dimen.bubble_width)
            val p = bubble.layoutParams as FrameLayout.LayoutParams
            // Insets the image by bubble_width on all four sides of the item.
            p.setMargins(width, width, width, width)
            if (bitmap != null) {
                bubble.setImageBitmap(bitmap)
            } else if (item.bubbleResId != 0) {
                bubble.setImageResource(item.bubbleResId)
            }
        } else {
            bubble.visibility = View.GONE
            message.setTextColor(item.textColor)
        }
        return layout
    }

    private fun scheduleFadeIn(view: View, startDelay: Long) {
        with(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)) {
            addListener(FadeInListener(view))
            // Slides down from 24 dp above its resting place while the alpha animator fades it
            // from transparent to opaque; both run together for 200 ms.
            val translate = ObjectAnimator.ofFloat(view, "translationY", DeckUtils.dpToPx(view.context, -24).toFloat(), 0f)
            AnimatorSet().run {
                // Example: a 90 ms delay with 40 ms already elapsed starts after 50 ms; if more
                // than 90 ms have passed, it starts immediately.
                this.startDelay = maxOf(startDelay - elapsedMillis(), 0L)
                duration = 200
                interpolator = SmoothInterpolator()
                playTogether(this@with, translate)
                start()
            }
        }
    }

    /**
     * Makes the view visible when the alpha animator reports its start; until then it stays
     * invisible as it was added.
     */
    private class FadeInListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(anim: Animator) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(anim: Animator) { }

        override fun onAnimationCancel(anim: Animator) { }

        override fun onAnimationRepeat(anim: Animator) { }
    }

    companion object {
        fun create(tag: Int, bubbleList: ArrayList<BubbleItem>): BubbleFragment {
            return BubbleFragment().apply {
                arguments = Bundle().apply {
                    putInt("tag", tag)
                    putParcelableArrayList("bubble_list", bubbleList)
                }
            }
        }
    }
}
