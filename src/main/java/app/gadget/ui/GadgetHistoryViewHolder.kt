/*
 * Binds a recent-history list item into a gadget card by showing the default bubble views and then
 * filling a linear layout with one row per history entry. Rows are inflated on a background
 * thread, and each row is posted to the UI thread on its own, where it is added and animated after
 * a staggered delay. A generation counter is raised by every showHistory call and captured when
 * the task is created. UI-thread steps from an outdated bind are then dropped once the holder is
 * rebound.
 */
package app.gadget.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.gripsupporter.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistoryData
import kotlin.concurrent.thread

class GadgetHistoryViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.item_gadget_history) {

    // Incremented on each bind; only the task of the latest bind may attach entries
    private var populateGeneration = 0

    private fun showHistory(history: List<GadgetBubbleHistoryData>) {
        // Entries are inflated on a worker thread and attached on the UI thread
        populateGeneration++
        thread(block = HistoryPopulateTask(history))
    }

    private fun showDefaultViews() {
        val defaultViews = listOf(
            itemView.findViewById<ImageView>(R.id.iv_bubble_msg),
            itemView.findViewById<TextView>(R.id.text_placeholder_message)
        )
        showDecorations(defaultViews)
    }

    override fun bind(data: ListItem) {
        if (data is GadgetRecentHistory) {
            setAnimated(true)
            showDefaultViews()
            showHistory(data.recentHistory)
        } else {
            reportUnsupported(data, GadgetRecentHistory::class.java.simpleName)
        }
    }

    private inner class HistoryPopulateTask(
        private val history: List<GadgetBubbleHistoryData>
    ) : () -> Unit {
        /**
         * Captured at construction, which happens just after showHistory increments the counter,
         * so it holds this bind's generation.
         */
        private val generation = populateGeneration
        override fun invoke() = populate()

        private fun populate() {
            val historyLayout = itemView.findViewById<LinearLayout>(R.id.history_layout)

            (itemView.context as Activity).runOnUiThread {
                // The width adjustment and clearing are posted before any row, and the UI queue
                // keeps that order, so old rows are removed before the new ones arrive.
                if (generation == populateGeneration) adjustLayoutWidth(historyLayout)
            }

            history.forEachIndexed { index, data ->
                val view = inflater.inflate(R.layout.item_gadget_history_item, historyLayout, false)
                data.buildText(itemView.context, data.getViews())
                view.findViewById<TextView>(R.id.text_history_message).text = data.getText()

                // Only entries with an intent get a click listener, and the non-null assertion in
                // onHistoryItemClick relies on this check.
                if (data.intent != null) view.setOnClickListener { v: View -> onHistoryItemClick(data, v) }

                (itemView.context as Activity).runOnUiThread {
                    if (generation == populateGeneration) addHistoryItem(view, historyLayout, index)
                }
            }
        }

        private fun onHistoryItemClick(data: GadgetBubbleHistoryData, v: View) =
            launchIntent(data.intent!!, "GadgetHistory", data.getText().toString())

        private fun addHistoryItem(view: View, historyLayout: LinearLayout, index: Int) {
            // The row stays hidden until animateView runs; index 0 waits 30 ms and index 2 waits
            // 90 ms.
            view.visibility = View.INVISIBLE
            historyLayout.addView(view)

            // Each entry starts its animation a little later than the previous one
            animateView(view, (index + 1) * 30L, true, index == 0)
        }

        private fun adjustLayoutWidth(historyLayout: LinearLayout) {
            val gadgetWidth = itemView.context.resources.displayMetrics.widthPixels
            
            historyLayout.minimumWidth = gadgetWidth

            clearContainer(historyLayout, 1)
        }
    }
}
