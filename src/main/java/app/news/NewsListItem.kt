/*
 * Holds the news records shown in one list row. They are loaded only when consent for the news
 * planner is fully agreed; otherwise the list stays null. The row then counts as empty.
 */
package app.news

import android.content.Context
import app.consent.ConsentPreferenceManager
import app.db.NewsQueries
import category.ResourceKeys
import jp.co.welrirel.android.emopar.planner.news.NewsPlanner
import jp.co.welrirel.android.environment.db.data.NewsRecord
import app.list.ListItem

class NewsListItem(
    context: Context) : ListItem(context) {
    val newsItems: List<NewsRecord>?

    init {
        val manager = ConsentPreferenceManager.getInstance(context)
        newsItems = if (manager.isFullyAgreedFor(
            NewsPlanner::class.java.name)) {
            (NewsQueries.queryNews(context, false,
                "READ_FLAG ASC, USER_INTEREST DESC, UPDATEMILLIS DESC;",
                ResourceKeys.getCategoryKeys(context)
            ) as List<NewsRecord>?)?.run {
                // Keeps the first 20 records in the query's order: unread first, then higher user
                // interest, then most recently updated.
                if (size > 20) subList(0, 20) else this
            }
        } else null
    }
    /**
     * Both a null list (no consent or no query result) and an empty list count as empty.
     */
    override fun isEmpty() = newsItems?.isEmpty() ?: true
}
