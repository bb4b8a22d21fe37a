package app.list

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.keyguard.KeyguardStateHelper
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

    /** With animated the header views fade in; else they show at once. */
    private var animated = false

    /** The header's menu button, the first ImageButton handed to showDecorations. */
    private var menuButton: ImageButton? = null

    /** True while the deck is shown over the lock screen, where intents open with an unlock delay. */
    val isBrivaTec: Boolean
        get() = KeyguardStateHelper.isKeyguardLocked(itemView.context)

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

    /** Called when the adapter recycles the holder's view. */
    open fun onRecycle() {}

    fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    /** A holder handed an item of another class shows nothing for it. */
    fun reportUnsupported(data: ListItem, expected: String) {
        DebugLog.debugLog(TAG, "unsupported ${data.javaClass.simpleName}, expected $expected")
    }

    /** Empties a container before its rows are added again, keeping its first keep children. */
    fun clearContainer(container: ViewGroup, keep: Int = 0) {
        if (container.childCount > keep) {
            container.removeViews(keep, container.childCount - keep)
        }
    }

    /** The header's menu button opens menuResId; the listener handles the picked item. */
    fun setMenuListener(menuResId: Int, listener: PopupMenu.OnMenuItemClickListener) {
        menuButton?.setOnClickListener { button ->
            PopupMenu(button.context, button).apply {
                menuInflater.inflate(menuResId, menu)
                setOnMenuItemClickListener(listener)
            }.show()
        }
    }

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
            else TranslateAnimation(0f, 0f, dpToPx(16), 0f)
        animation.duration = ANIMATION_MILLIS
        view.postDelayed({
            view.visibility = View.VISIBLE
            view.startAnimation(animation)
            if (isLast && pos >= 0) {
                announceAnimated(pos)
            }
        }, delayMillis)
    }

    /** Tells the adapter that the entrances up to index have played. */
    fun announceAnimated(index: Int) {
        LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(
            Intent("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START")
                .putExtra("Index", index))
    }

    /**
     * Shows the card's header views (icon, title, menu button), which start hidden on a card made
     * withDecorations; with setAnimated(true) they fade in.
     */
    fun showDecorations(views: List<View>) {
        for (view in views) {
            view.visibility = if (withDecorations) View.VISIBLE else view.visibility
            if (animated) {
                view.startAnimation(AlphaAnimation(0f, 1f).apply { duration = ANIMATION_MILLIS })
            }
            if (view is ImageButton && menuButton == null) {
                menuButton = view
            }
        }
    }

    fun dpToPx(dp: Int): Float = dp * itemView.resources.displayMetrics.density

    companion object {
        private const val TAG = "BaseHolder"
        private const val ANIMATION_MILLIS = 300L
    }
}
