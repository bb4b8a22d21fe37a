/*
 * Binds a SyviVexLoader into a carousel card by showing its header decorations and rebuilding the
 * delay rows on a worker thread. bindGeneration guards the asynchronous work: each bind takes a
 * new number, and UI-thread steps from an older bind see the mismatch and do nothing. Rows are
 * added invisible and then animated in with a stagger. The card's menu opens the route setting
 * screen.
 */
package app.syvivex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.railroute.RailRouteSettingActivity
import kotlin.concurrent.thread

/**
 * 路線遅延情報のViewHolder。
 */
class SyviVexViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(
    inflater,
    rootView,
    R.layout.carousel_layout_rail_delay
) {

    /**
     * Incremented on each bindDelayItems call and compared on the UI thread, so only the latest
     * bind changes the layout.
     */
    private var bindGeneration = 0

    override fun bind(data: ListItem) {
        // Only SyviVexLoader can be bound; any other item is reported and the views are left as
        // they are.
        if (data !is SyviVexLoader) {
            reportUnsupported(data, SyviVexLoader::class.java.simpleName)
            return
        }

        setAnimated(false)
        bindIconViews()
        bindDelayItems(data.delayItems)
    }

    private fun bindIconViews() {
        val views = listOf(
            itemView.findViewById<ImageView>(R.id.icon_scroll_left),
            itemView.findViewById<TextView>(R.id.header_text),
            itemView.findViewById<ImageButton>(R.id.menuButton)
        )
        showDecorations(views)
    }

    private fun bindDelayItems(items: List<SyviVexLoader.DelayItem>) {
        val generation = ++bindGeneration
        val runnable = Runnable {
            val layout = itemView.findViewById<LinearLayout>(R.id.layout_rail_delay)
            (itemView.context as Activity).runOnUiThread {
                // Posted before any row, so the container is cleared ahead of that bind's
                // additions in the UI thread's queue order.
                if (generation == bindGeneration) clearContainer(layout)
            }

            items.forEachIndexed { index, item ->
                val rowView = if (item is SyviVexLoader.EmptyDelayItem) {
                    // The placeholder row gets no texts and no click listener.
                    inflater.inflate(R.layout.carousel_layout_rail_delay_row_empty, layout, false)
                } else {
                    inflater.inflate(R.layout.carousel_layout_rail_delay_row, layout, false).apply {
                        findViewById<TextView>(R.id.txt_rail_line).text = item.lineName
                        findViewById<TextView>(R.id.situation).text = item.situation
                        findViewById<TextView>(R.id.cause).text = item.cause
                        setOnClickListener {
                            launchIntent(
                                Intent(Intent.ACTION_VIEW, Uri.parse(item.url)),
                                "SyviVex",
                                item.lineName
                            )
                        }
                    }
                }

                (itemView.context as Activity).runOnUiThread {
                    // A newer bind has started, so this row is dropped instead of being mixed into
                    // the newer list.
                    if (generation != bindGeneration) return@runOnUiThread
                    rowView.visibility = View.INVISIBLE
                    layout.addView(rowView)
                    // The stagger grows by 30 ms per row: index 0 waits 30 ms, and index 2 waits
                    // 90 ms. Only the final index passes isLast as true.
                    animateView(
                        rowView,
                        (index + 1) * 30L,
                        isFade = false,
                        isLast = index == items.lastIndex
                    )
                }
            }

            setMenuListener(R.menu.menu_rail_delay) { menuItem ->
                if (menuItem.itemId != R.id.menu_edit_stations) {
                    // Returning false leaves other menu items unhandled.
                    return@setMenuListener false
                }

                val activity = itemView.context as Activity
                val intent = Intent(activity, RailRouteSettingActivity::class.java).apply {
                    // Passes a flag to the setting screen asking it to reload the deck.
                    putExtra("PERFORM_DECK_RELOAD", true)
                }
                launchIntent(
                    intent,
                    "SyviVexMenu",
                    activity.getString(R.string.railroute_title)
                )
                true
            }
        }

        thread { runnable.run() }
    }

}
