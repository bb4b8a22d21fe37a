/*
 * Fills a list row with trend words grouped by heading. A worker thread inflates a heading view
 * and a two-column ranking block for each group, then posts each addition to the UI thread. A
 * generation counter, raised on every bind, makes posts from an earlier bind do nothing. Each word
 * shows its search count in units of ten thousand. Tapping a word marks it read and opens a web
 * search for it.
 */
package ui.trends

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.db.GoogleTrendCache
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.data.GoogleTrendData
import kotlin.concurrent.thread
import app.list.BaseHolder
import app.list.ListItem

class TrendSectionViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.listitem_map_section) {

    /**
     * Raised by every bindTrendSections call. Each posted step compares the value it captured with
     * this one and does nothing on a mismatch, so views from an older bind are not added after a
     * newer bind.
     */
    private var bindGeneration = 0

    /**
     * 検索数を万単位の数値と単位で表示する（1万未満は「1」と別の単位）
     */
    private fun showTraffic(
        context: Context,
        s: String,
        textView: TextView,
        textUnit: TextView
    ) {
        // Only plus signs and commas are removed, so "20,000+" becomes 20000. Any other non-digit
        // character, or a value beyond Int range, makes toInt throw.
        val traffic = s.replace("+", "").replace(",", "").toInt()

        // Counts under 10000 still show 1, and use the trend_unit_ten_thousands string rather than
        // the one in the other branch.
        if (traffic < 10000) {
            textView.text = "1"
            textUnit.text = context.getString(R.string.trend_unit_ten_thousands)
        } else {
            // From 10000000 upward the quotient has four or more digits (10000000 / 10000 = 1000),
            // and the text size is set to 16dip.
            if (traffic >= 10000000) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            }
            // Integer division drops the remainder, so 25999 shows 2.
            textView.text = (traffic / 10000).toString()
            textUnit.text = context.getString(R.string.trend_unit_ten_thousandes)
        }
    }

    /**
     * 見出しごとのトレンドワードを別スレッドで組み立て、UIスレッドで画面に追加する
     */
    private fun bindTrendSections(itemsByDate: LinkedHashMap<String, MutableList<GoogleTrendData>>) {
        // Captured before the thread starts, so every post from this run is checked against the
        // generation of the bind that started it.
        val generation = ++bindGeneration
        thread {
            // 呼び出し元Activity
            val activity = itemView.context as Activity
            val container: LinearLayout = itemView.findViewById(R.id.map_section_container)

            // Posted before any addition. runOnUiThread called from a background thread queues
            // work in call order, so the clear runs before this run's views are added.
            activity.runOnUiThread {
                clearContainer(container)
            }

            // 見出しと項目で共有するアニメーションの順番
            var animationCount = 0

            // Every group gets a ranking block; only its heading depends on the name not being 今日
            // and on the list having items.
            itemsByDate.forEach { (genre, list) ->
                // 「今日」の見出しは表示しない
                if (genre != "今日" && !list.isEmpty()) {
                    val clayout =
                        inflater.inflate(R.layout.listitem_map_section_content, container, false)

                    val textView: TextView = clayout.findViewById(R.id.map_section_content_title)
                    textView.text = genre

                    activity.runOnUiThread {
                        if (generation != bindGeneration) return@runOnUiThread
                        // The view is attached invisible and passed to animateView with a value
                        // from the shared counter. Counts 0, 1, 2, 3 and 4 give 30, 60, 60, 90 and
                        // 90. The last argument is true only at count 2.
                        clayout.visibility = View.INVISIBLE
                        container.addView(clayout)
                        animateView(
                            clayout,
                            (((animationCount / 2) + (animationCount % 2) + 1) * 30).toLong(),
                            true,
                            animationCount == 2
                        )
                        // Counted only in posts that pass the generation check, so heading and
                        // item views share one running sequence.
                        animationCount += 1
                    }
                }

                // Inflated with container only to get layout parameters; it is attached later, on
                // the UI thread.
                val rlayout =
                    inflater.inflate(R.layout.listitem_map_section_ranking, container, false)

                activity.runOnUiThread {
                    if (generation != bindGeneration) return@runOnUiThread
                    container.addView(rlayout)
                }

                val trendLeft: LinearLayout = rlayout.findViewById(R.id.map_ranking_left)
                val trendRight: LinearLayout = rlayout.findViewById(R.id.map_ranking_right)

                list.forEachIndexed { i, data ->
                    // 2カラム並べ
                    val llayout = if (i % 2 == 0) trendLeft else trendRight
                    val mlayout =
                        inflater.inflate(R.layout.listitem_map_section_item, llayout, false)

                    val icon: TextView = mlayout.findViewById(R.id.listitem_map_section_item_icon)
                    icon.text = data.word

                    val ntraffic: TextView =
                        mlayout.findViewById(R.id.listitem_map_section_item_traffic)
                    val unit: TextView =
                        mlayout.findViewById(R.id.listitem_map_section_item_traffic_unit)

                    showTraffic(itemView.context, data.traffic, ntraffic, unit)

                    // Marks the word read with the current time before launching a web-search
                    // intent that uses the word as its query.
                    mlayout.setOnClickListener {
                        GoogleTrendCache.markWordRead(
                            itemView.context,
                            data.word,
                            System.currentTimeMillis()
                        )

                        // トレンドワードでWeb検索する
                        val intent = Intent(Intent.ACTION_WEB_SEARCH).apply {
                            putExtra(SearchManager.QUERY, data.word)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }

                        launchIntent(intent, "GoogleTrend", data.word)
                    }

                    activity.runOnUiThread {
                        if (generation != bindGeneration) return@runOnUiThread
                        mlayout.visibility = View.INVISIBLE
                        llayout.addView(mlayout)
                        animateView(
                            mlayout,
                            (((animationCount / 2) + (animationCount % 2) + 1) * 30).toLong(),
                            true,
                            animationCount == 2
                        )
                        animationCount += 1
                    }
                }
            }
        }
    }

    private fun bindHeaderViews() {
        val imageView: ImageView = itemView.findViewById(R.id.map_header_icon)
        val textView: TextView = itemView.findViewById(R.id.map_header_text)
        showDecorations(listOf<View>(imageView, textView))
    }

    /**
     * Any item other than TrendDataModel goes to reportUnsupported together with the expected
     * class name.
     */
    override fun bind(data: ListItem) {
        if (data is TrendDataModel) {
            bindHeaderViews()
            bindTrendSections(data.itemsByDate)
        } else reportUnsupported(data, TrendDataModel::class.java.simpleName)
    }
}
