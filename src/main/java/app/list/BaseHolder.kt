package app.list

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DebugLog

/**
 * The view holder of one deck card, inflated from viewResId. With withDecorations the card's
 * decoration views start hidden until showDecorations. bind(item, lastIndex) remembers the highest
 * card position whose entrance has already played, so a rebind shows rows at once instead of
 * animating them again.
 */
abstract class BaseHolder(
    inflater: LayoutInflater,
    rootView: ViewGroup,
    viewResId: Int,
    private val withDecorations: Boolean = false
) : RecyclerView.ViewHolder(inflater.inflate(viewResId, rootView, false)) {

    private var lastIndex = -1

    abstract fun bind(data: ListItem)

    fun bind(data: ListItem, lastIndex: Int) {
        this.lastIndex = lastIndex
        bind(data)
    }

    open fun onStart() {}

    open fun onStop() {}

    open fun onPause() {}

    open fun onResume() {}

    open fun onAttached() {}

    /**
     * Starts the intent from the card. A null intent or one that no activity handles does nothing
     * but log the category and action.
     */
    fun launchIntent(intent: Intent?, category: String, action: String?) {
        DebugLog.debugLog(TAG, "launch $category:$action")
        if (intent == null) {
            return
        }
        try {
            itemView.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            DebugLog.debugLog(TAG, "no activity for $category:$action")
        }
    }

    /**
     * Makes an INVISIBLE row visible after delayMillis, fading in with isFade or else sliding up.
     * On a card whose entrance already played the row shows at once. The last row of the card
     * announces the card's position, so the adapter counts the entrance as played.
     */
    fun animateView(view: View, delayMillis: Long, isFade: Boolean, isLast: Boolean) {
        val pos = adapterPosition
        if (pos in 0..lastIndex) {
            view.visibility = View.VISIBLE
            return
        }
        val animation: Animation = if (isFade) AlphaAnimation(0f, 1f)
            else TranslateAnimation(0f, 0f, dpToPx(16).toFloat(), 0f)
        animation.duration = ANIMATION_MILLIS
        view.postDelayed({
            view.visibility = View.VISIBLE
            view.startAnimation(animation)
            if (isLast && pos >= 0) {
                LocalBroadcastManager.getInstance(view.context).sendBroadcast(
                    Intent("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START")
                        .putExtra("Index", pos))
            }
        }, delayMillis)
    }

    /** Shows the decoration views, which start hidden on a card made withDecorations. */
    fun showDecorations(views: List<View>) {
        for (view in views) {
            view.visibility = if (withDecorations) View.VISIBLE else view.visibility
        }
    }

    fun dpToPx(dp: Int): Int = (dp * itemView.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val TAG = "BaseHolder"
        private const val ANIMATION_MILLIS = 300L
    }
}
