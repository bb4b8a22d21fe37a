/*
 * Binds a summary card. It shows the header decorations, then inflates one row per summary item on
 * a background thread. The finished rows go to the UI thread, which replaces the container's
 * children and animates them in with growing delays. bind runs only for items flagged as updated
 * and then clears the flag, so an unchanged item is not rebuilt when it is bound again.
 */
package app.summary

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import kotlin.concurrent.thread

class ContentViewHolder(val inflater: LayoutInflater, rootView: ViewGroup) :
    BaseHolder(inflater, rootView, R.layout.item_home_summary, true) {
    private fun bindHeader() {
        val b = listOf(
            itemView.findViewById<ImageView>(R.id.header_icon),
            itemView.findViewById<TextView>(R.id.title)
        )
        showDecorations(b)
    }

    private fun bindContents(items: List<SummaryCards.SummaryItem>) {
        thread {
            val lines = itemView.findViewById<LinearLayout>(R.id.lines)
            val itemViewsList = ArrayList<View>()
            // Holds the list's monitor while iterating, which only keeps out other code that
            // synchronizes on the same list.
            synchronized(items) {
                for (item in items) {
                    val itemView =
                        this@ContentViewHolder.inflater.inflate(R.layout.home_summary_item, lines, false)
                    itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.iconRes)
                    itemView.findViewById<TextView>(R.id.name).text =
                        item.spannedMain ?: item.mainText
                    val textView = itemView.findViewById<TextView>(R.id.note)
                    // A null or empty sub-text hides the note view completely.
                    if (TextUtils.isEmpty(item.subText)) {
                        textView.visibility = View.GONE
                    } else {
                        textView.text = item.subText
                    }

                    // The add-on block appears only with extra text. An empty extra sub-text
                    // leaves note2 as the layout set it.
                    if (!TextUtils.isEmpty(item.extraText)) {
                        itemView.findViewById<LinearLayout>(R.id.addon).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.extra).text = item.extraText
                        if (!TextUtils.isEmpty(item.extraSubText)) {
                            itemView.findViewById<TextView>(R.id.note2).text = item.extraSubText
                        }
                    }

                    itemView.setOnClickListener { _ ->
                        val intent = item.intent
                        // Clicking a row whose item has no intent does nothing.
                        if (intent != null) {
                            launchIntent(
                                intent,
                                "Knows",
                                item.mainText + " " + item.subText
                            )
                        }
                    }
                    itemViewsList.add(itemView)
                }
            }

            (this@ContentViewHolder.itemView.getContext() as Activity).runOnUiThread {
                // Clears the earlier rows so that a rebind replaces them instead of adding
                // duplicates.
                lines.removeAllViews()
                var i = 0
                for (v in itemViewsList) {
                    val next = i + 1
                    v.visibility = View.INVISIBLE
                    lines.addView(v)
                    // The delay is 30 times the row's position: the first row gets 30 and the
                    // third 90. The last flag is true only for the final row.
                    this@ContentViewHolder.animateView(
                        v, (30 * next).toLong(), false,
                        i == itemViewsList.lastIndex
                    )
                    i = next
                }
            }
        }
    }

    override fun bind(data: ListItem) {
        if (!data.isUpdated()) {
            return
        }
        if (data is SummaryCards) {
            this.setAnimated(true)
            bindHeader()
            bindContents(data.items)
        } else {
            // Unsupported data is reported, but its updated flag is still cleared below.
            reportUnsupported(data, SummaryCards::class.java.simpleName)
        }

        data.setUpdated(false)
    }

}
