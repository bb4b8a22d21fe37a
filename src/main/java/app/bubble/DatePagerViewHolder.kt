/*
 * Binds a BubbleDayList into a header with date, weekday and previous/next buttons, above a
 * ViewPager of day pages. bind animates the header controls, then bindBubbleDays builds a
 * BubblePagerAdapter off the UI thread and installs it on the UI thread. The pager opens on the
 * last page, which is today because days run oldest first. Button clicks move the pager by one
 * page and re-check which buttons are enabled, while PageChangeListener refreshes the date text
 * whenever a page is selected.
 */
package app.bubble

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.list.BaseHolder
import app.list.ListItem
import java.text.SimpleDateFormat
import java.util.Locale
import jp.co.welrirel.android.emopar.R
import kotlin.concurrent.thread

class DatePagerViewHolder(private val inflater: LayoutInflater, rootView: ViewGroup) :
        BaseHolder(inflater, rootView, R.layout.bgm_pager_date) {

    override fun bind(data: ListItem) {
        if (data is BubbleDayList) {
            setAnimated(true)
            bindControls()
            bindBubbleDays(data.days)
        } else {
            // Any other item type is reported rather than bound.
            reportUnsupported(data, BubbleDayList::class.java.simpleName)
        }
    }

    private fun bindControls() {
        showDecorations(listOf(
                itemView.findViewById<ImageView>(R.id.history_calendar_icon),
                itemView.findViewById<TextView>(R.id.history_calendar)))
        val date = itemView.findViewById<TextView>(R.id.history_date)
        val week = itemView.findViewById<TextView>(R.id.history_week)
        val prev = itemView.findViewById<ImageButton>(R.id.pager_prev)
        val next = itemView.findViewById<ImageButton>(R.id.pager_next)
        animateView(date, 30L, false, false)
        animateView(week, 30L, false, false)
        animateView(prev, 30L, false, false)
        animateView(next, 30L, false, true)
    }

    private fun bindBubbleDays(dataList: List<BubbleDayList.BubbleDay>) {
        thread {
            val context = itemView.context
            val pagerAdapter = BubblePagerAdapter((context as Activity).fragmentManager, dataList)
            val pager = itemView.findViewById<ViewPager>(R.id.cmn_pager_frame)
            (context as Activity).runOnUiThread {
                pager.adapter = pagerAdapter
                // Selects the last index so the newest day shows first; with seven days, that is
                // index 6.
                pager.currentItem = dataList.size - 1
                updateDate(dataList.last().timestamp)

                val prevButton = itemView.findViewById<ImageButton>(R.id.pager_prev)
                val nextButton = itemView.findViewById<ImageButton>(R.id.pager_next)
                updateNavButtons(pager, prevButton, nextButton)

                prevButton.setOnClickListener {
                    // Changing currentItem reaches PageChangeListener, which refreshes the date;
                    // this handler itself only refreshes the buttons.
                    pager.currentItem -= 1
                    updateNavButtons(pager, prevButton, nextButton)
                }

                nextButton.setOnClickListener {
                    pager.currentItem += 1
                    updateNavButtons(pager, prevButton, nextButton)
                }
            }

            pager.addOnPageChangeListener(PageChangeListener(dataList, this))
        }
    }

    private fun updateNavButtons(pager: ViewPager, prevButton: ImageButton, nextButton: ImageButton) {
        // At index 0, prev is disabled. With seven pages at index 6, next is disabled. With no
        // adapter, total is 0 and next stays disabled.
        prevButton.isEnabled = pager.currentItem > 0
        val total = pager.adapter?.count ?: 0
        nextButton.isEnabled = pager.currentItem < total - 1
    }

    private fun updateDate(timestamp: Long) {
        // Month and day without zero padding in the default locale, then the Japanese short
        // weekday name followed by 曜日 to form the full weekday.
        val dateStr = SimpleDateFormat("M/d", Locale.getDefault()).format(timestamp)
        val dateView = itemView.findViewById<TextView>(R.id.history_date)
        dateView.text = dateStr

        val weekStr = SimpleDateFormat("E曜日", Locale.JAPANESE).format(timestamp)
        val weekView = itemView.findViewById<TextView>(R.id.history_week)
        weekView.text = weekStr
    }

    private class PageChangeListener(
            private val days: List<BubbleDayList.BubbleDay>,
            private val holder: DatePagerViewHolder
    ) : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            // Clamps the position to the last index, so an out-of-range page reuses the newest
            // day's timestamp.
            val timestamp = days[Math.min(position, days.size - 1)].timestamp
            holder.updateDate(timestamp)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

}
