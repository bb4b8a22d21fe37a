/*
 * Builds the local-news list entry from up to eight stored news arrays, but only when the consent
 * manager reports full agreement for the local news planner class. Each stored entry is tagged
 * with the number of the preference key it came from, LocalNewsList1 through LocalNewsList8.
 * LocalNewsViewHolder later reads these tags to choose how the area label is made.
 */
package app.localnews

import android.content.Context
import app.consent.ConsentPreferenceManager
import app.list.ListItem
import jp.co.welrirel.android.emopar.planner.localnews.LocalNewsPlanner
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import settings.AppPreferences

/**
 * @brief 地域のニュースアイテム
 * @param c コンテキスト
 */
class LocalNewsItem(c: Context) : ListItem(c) {
    /**
     * Each pair holds the source list number (1 to 8) and the news data. The pairs are ordered by
     * list number first and then by position in the stored array. A null array adds nothing.
     */
    val items = mutableListOf<Pair<Int, LocalNewsData>>()

    init {

        val consentmanager = ConsentPreferenceManager.getInstance(c)
        // Without full agreement no preference is read, so the list stays empty and isEmpty
        // returns true.
        if (consentmanager.isFullyAgreedFor(LocalNewsPlanner::class.java.name)) {

            val prefs = AppPreferences.getInstance()

            val newsData1 = prefs.getValue("LocalNewsList1") as Array<LocalNewsData>?
            if (newsData1 != null) {
                items.addAll(newsData1.map { Pair(1, it) })
            }
            val newsData2 = prefs.getValue("LocalNewsList2") as Array<LocalNewsData>?
            if (newsData2 != null) {
                items.addAll(newsData2.map { Pair(2, it) })
            }
            val newsData3 = prefs.getValue("LocalNewsList3") as Array<LocalNewsData>?
            if (newsData3 != null) {
                items.addAll(newsData3.map { Pair(3, it) })
            }
            val newsData4 = prefs.getValue("LocalNewsList4") as Array<LocalNewsData>?
            if (newsData4 != null) {
                items.addAll(newsData4.map { Pair(4, it) })
            }
            val newsData5 = prefs.getValue("LocalNewsList5") as Array<LocalNewsData>?
            if (newsData5 != null) {
                items.addAll(newsData5.map { Pair(5, it) })
            }
            val newsData6 = prefs.getValue("LocalNewsList6") as Array<LocalNewsData>?
            if (newsData6 != null) {
                items.addAll(newsData6.map { Pair(6, it) })
            }
            val newsData7 = prefs.getValue("LocalNewsList7") as Array<LocalNewsData>?
            if (newsData7 != null) {
                items.addAll(newsData7.map { Pair(7, it) })
            }
            val newsData8 = prefs.getValue("LocalNewsList8") as Array<LocalNewsData>?
            if (newsData8 != null) {
                items.addAll(newsData8.map { Pair(8, it) })
            }
        } else {
            items.clear()
        }
    }

    /**
     * True when consent is missing, or when all eight keys hold null or empty arrays.
     */
    override fun isEmpty(): Boolean =
        items.isEmpty()
}
