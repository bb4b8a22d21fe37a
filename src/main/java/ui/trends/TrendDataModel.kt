/*
 * Groups cached trend entries into lists keyed by a relative-date heading for one list row,
 * keeping the order in which the cache returns them. Grouping happens once, in the constructor,
 * and only when full consent is recorded for GoogleTrendPlanner's class name. Otherwise the map
 * stays empty and isEmpty returns true.
 */
package ui.trends

import android.content.Context
import app.consent.ConsentPreferenceManager
import app.db.GoogleTrendCache
import app.util.JapaneseText
import jp.co.welrirel.android.emopar.planner.topic.GoogleTrendPlanner
import jp.co.welrirel.android.environment.db.data.GoogleTrendData
import app.list.ListItem

class TrendDataModel(context: Context) : ListItem(context) {

    // 見出しごとのトレンド
    val itemsByDate: LinkedHashMap<String, MutableList<GoogleTrendData>> = LinkedHashMap()

    init {
        val preferences = ConsentPreferenceManager.getInstance(context)
        if (preferences.isFullyAgreedFor(GoogleTrendPlanner::class.java.name)) {
            val trends = GoogleTrendCache.getTrends(context)
            for (data in trends) {
                // 表示するセクション見出し
                val title = JapaneseText.formatRelativeDate(
                    data.pubDate,
                    "M/d",
                    listOf(0, -1)
                )

                // The first entry under a heading creates its list, so headings keep first-seen
                // order in the LinkedHashMap.
                if (!itemsByDate.containsKey(title)) {
                    itemsByDate[title] = mutableListOf()
                }
                itemsByDate[title]!!.add(data)
            }
        }
    }

    override fun isEmpty(): Boolean {
        return itemsByDate.isEmpty()
    }
}
