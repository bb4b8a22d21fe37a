/*
 * Fills a list row with a cinema ranking. bind accepts only CinemaRankingItem, hides the
 * empty-state views and passes the cinemas to bindCinemaList. bindCinemaList inflates and fills
 * one child row per cinema on a new background thread. Every change to the shown hierarchy is
 * posted through the Activity's runOnUiThread in order: the clear first, then each row with a
 * staggered animation.
 */
package app.cinema

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.data.CinemaData
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader
import app.list.BaseHolder
import app.list.ListItem
import kotlin.concurrent.thread
import kotlin.math.min

class CinemaListHolder(val inflater: LayoutInflater, rootView: ViewGroup) : BaseHolder(inflater, rootView, viewResId = R.layout.list_cinema) {

    override fun bind(data: ListItem) {
        if (data !is CinemaRankingItem) {
            reportUnsupported(data, CinemaRankingItem::class.java.simpleName)
            return
        }

        setAnimated(false)
        hideEmptyState()
        bindCinemaList(data.items)
    }

    private fun hideEmptyState() {
        val icon = itemView.findViewById<ImageView>(R.id.planner_container)
        val text = itemView.findViewById<TextView>(R.id.cinema_empty_text)
        icon.visibility = View.GONE
        text.visibility = View.GONE
    }

    private fun bindCinemaList(cinemas: List<CinemaData>) {
        thread {
            val cinemaListContainer = itemView.findViewById<LinearLayout>(R.id.cinema_list_container)

            val dateFormat = SimpleDateFormat(
                itemView.context.getString(R.string.format_cinema_ranking_datetime),
                Locale.getDefault()
            )

            // The row's context must be an Activity; otherwise this cast throws on the worker
            // thread and nothing is shown.
            val context = itemView.context as Activity
            // Posted before any row, so clearContainer runs before this bind adds anything.
            context.runOnUiThread {
                clearContainer(cinemaListContainer)
            }

            var idex = 0
            for (cinema in cinemas) {
                // This is a break, not a skip: the first cinema with rank 0 or below ends the
                // loop, and no later cinema is shown.
                if (cinema.rank <= 0) { // rankが0以下ならデータとして参照しない
                    break
                }

                val itemView = inflater.inflate(R.layout.list_cinema_element, cinemaListContainer, false)

                val title = itemView.findViewById<TextView>(R.id.cinema_title)
                title.text = cinema.title

                val date = itemView.findViewById<TextView>(R.id.cinema_date)
                // Shown only when a start time is set and scheduleFlg is true.
                if (cinema.starttime > 0L && cinema.scheduleFlg) {
                    date.text = dateFormat.format(cinema.starttime)
                    date.visibility = View.VISIBLE
                } else {
                    date.visibility = View.GONE
                }

                val screenTime = itemView.findViewById<TextView>(R.id.cinema_screen_time)
                if (cinema.screenTime > 0) {
                    // The holder's itemView is named explicitly because the local itemView, the
                    // child row, shadows it.
                    screenTime.text = this@CinemaListHolder.itemView.context.getString(R.string.format_cinema_ranking_screentime, cinema.screenTime)
                    screenTime.visibility = View.VISIBLE
                } else {
                    screenTime.visibility = View.GONE
                }

                val hgws = SystemPropertyReader.getString("shfont.setting.current")
                if ("MNTP-Tazugane" == hgws) {
                    // MNTP-Tazugane フォント向けの調整
                    title.setLineSpacing(title.lineSpacingExtra, 0.8f)
                    // Reassigning layoutParams after lowering bottomMargin makes the view apply
                    // it, so the screen-time margin ends 3 pixels smaller than in the layout.
                    val layoutParams = screenTime.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin -= 3
                    screenTime.layoutParams = layoutParams
                }

                val gerne = itemView.findViewById<TextView>(R.id.cinema_gerne)
                if (! TextUtils.isEmpty(cinema.gerne)) {
                    gerne.text = cinema.gerne
                    gerne.visibility = View.VISIBLE
                } else {
                    gerne.visibility = View.GONE
                }

                itemView.setOnClickListener {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(cinema.url)
                    )

                    // Each tap opens cinema.url with ACTION_VIEW and passes Cinema and the title
                    // to launchIntent.
                    launchIntent(intent = intent, category = "Cinema", action = cinema.title)
                }

                // Copied into a val so the posted block sees this row's index, not the counter
                // after later increments.
                val index = idex
                context.runOnUiThread {
                    itemView.visibility = View.INVISIBLE
                    cinemaListContainer.addView(itemView)
                    // Row n waits 30 × (n + 1) ms, so rows 0, 1 and 2 wait 30, 60 and 90 ms;
                    // isLast holds for index min(1, lastIndex), the second row of five or the only
                    // row of one.
                    animateView(view = itemView, delayMillis = 30L * (index + 1), isFade = false, isLast = index == min(1, cinemas.lastIndex))
                }
                idex ++
            }
        }
    }
}
