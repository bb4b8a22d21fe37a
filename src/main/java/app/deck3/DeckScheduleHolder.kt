/*
 * Renders a DeckScheduleData's rows into the card's item_list container. bind acts only while the
 * data is flagged updated: it shows the decorations, then builds the row views on a background
 * thread. The rows are posted to the activity's UI thread, where they replace the container's
 * children and fade in one after another. The data's flag is then cleared, so later binds do
 * nothing until refreshItems flags new content.
 */
package app.deck3

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import app.util.DebugLog
import jp.co.welrirel.android.emopar.R
import kotlin.concurrent.thread

class DeckScheduleHolder (
    val inflater: LayoutInflater, rootView: ViewGroup
    ) : BaseHolder(inflater, rootView, R.layout.bubble_layout_schedule, true) {

        /**
         * Requires itemView's context to be an Activity, because the finished views are posted
         * through runOnUiThread.
         */
        private fun showScheduleItems(data: List<DeckScheduleData.ScheduleItem>) {
            // Views are inflated on a worker thread and attached on the UI thread
            thread {
                val contentView = itemView.findViewById<LinearLayout>(R.id.item_list)
                val contentViewList: MutableList<View> = ArrayList()
                DebugLog.debugLog(TAG, "showScheduleData:${data.size}")
                for (item in data) {
                    val view: View
                    // Timed rows get their icon, title and time filled in; separator and rule rows
                    // are inflated as they are.
                    if (item is DeckScheduleData.TimedItem) {
                        view = inflater.inflate(item.layoutRes, contentView, false)
                        val imageView = view.findViewById<ImageView>(R.id.clock_status_icon)
                        imageView.setImageResource(item.iconRes)
                        view.findViewById<TextView>(R.id.event_name).setText(item.title)
                        view.findViewById<TextView>(R.id.event_time).text = item.subtitle
                    } else {
                        view = inflater.inflate(item.layoutRes, contentView, false)
                    }
                    // Divider rows carry no intent or title, so they get no click handler.
                    if (item.intent != null && item.title != null) {
                        view.setOnClickListener {
                            launchIntent(item.intent, "Schedule", item.title)
                        }
                    }
                    contentViewList.add(view)
                }
                (itemView.context as Activity).runOnUiThread {
                    DebugLog.debugLog(TAG, "updateViews contentViewListSize:${contentViewList.size}")
                    // Clearing first stops earlier rows from piling up when the list is shown
                    // again.
                    contentView.removeAllViews()
                    var i = 0
                    for (v in contentViewList) {
                        v.visibility = View.INVISIBLE
                        contentView.addView(v)
                        // Each row starts invisible and is delayed (i + 1) × 30 ms, so the third
                        // row starts after 90 ms; only the last row is passed true.
                        animateView(v, ((i + 1) * ANIMATE_DELAY_MILLIS), false, i == contentViewList.lastIndex)
                        i += 1
                    }
                }
            }
        }
        private fun showIcons() {
            showDecorations(listOf<View>(
                itemView.findViewById<ImageView>(R.id.deco_calendar),
                itemView.findViewById<TextView>(R.id.deco_call_simric_schedule)
            ))
        }


        override fun bind(data: ListItem) {
            DebugLog.debugLog(TAG, "render data.updated:${data.isUpdated()}")
            // Returning here also skips the flag reset below.
            if (!data.isUpdated()) return
            if(data is DeckScheduleData){
                setAnimated(true)
                showIcons()
                showScheduleItems(data.getItems())
            } else {
                reportUnsupported(data, DeckScheduleData::class.java.simpleName)
            }
            // Cleared even for unsupported data, and before the background thread has finished
            // building views.
            data.setUpdated(false)
        }

    companion object {
        private const val TAG = "DeckScheduleHolder"
        private const val ANIMATE_DELAY_MILLIS = 30L
    }
}
