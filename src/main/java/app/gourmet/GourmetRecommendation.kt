/*
 * Builds two lists of gourmet record indexes around a location: a recommended list from a
 * genre-based nearby search and a popular list from the data access layer. Both lists use a radius
 * of 50000 and ask for 10 entries. maxCount only chooses which genre list from resources is used,
 * and at exactly 10 the genre is taken from recent photo history when possible. Without a
 * location, both lists are empty.
 */
package app.gourmet

import app.db.GourmetDataAccess
import app.db.PhotoHistoryDao
import app.gourmet.GourmetResourceIds
import android.content.Context
import android.location.Location
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.db.contact.GourmetData

/**
 * Class for providing recommended and popular gourmet lists.
 */
internal class GourmetRecommendation(val recommendList: IntArray = IntArray(0), val popularList: IntArray = IntArray(0)) {

    companion object {

        /*
         * Creates a GourmetRecommendation.
         */
        @JvmStatic
        fun recommend(context: Context, current: Location?, maxCount: Int): GourmetRecommendation {
            return if (current != null) {
                val searchLimit = 50000f

                // Search recommended shops around current location
                val recommends = searchShops(context, current, searchLimit, maxCount, 10)
                val popular = GourmetDataAccess.getRecommendedGourmets(context, current, searchLimit, 10)
                GourmetRecommendation(
                        recommends.map { it.index }.toIntArray(),
                        popular.map { it.index }.toIntArray())
            } else
                GourmetRecommendation()
        }

        /*
         * Searches gourmet data around the given location.
         */
        private fun searchShops(context: Context,
                                current: Location,
                                searchRadius: Float,
                                maxCount: Int,
                                shopCount: Int): List<GourmetData> {
            val res = context.resources

            // The ranges are half-open: maxCount 15 to 19 picks genres15To20, 10 to 14 picks
            // genres10To15, and anything else, including 9 or 20, picks genresOther. random()
            // needs the chosen array to be non-empty.
            val genres = if (15 <= maxCount && maxCount < 20) {
                res.getStringArray(GourmetResourceIds.genres15To20)
            } else if (10 <= maxCount && maxCount < 15) {
                res.getStringArray(GourmetResourceIds.genres10To15)
            } else {
                res.getStringArray(GourmetResourceIds.genresOther)
            }

            // Only maxCount 10 consults history. For example, 12 takes a random genre from
            // genres10To15, while 10 uses the same list but prefers the history match.
            val genre = if (maxCount == 10) {
                findFrequentGenre(context, genres) ?: genres.random()

            } else genres.random()

            return GourmetDataAccess.searchNearbyGourmets(context, current, genre, searchRadius, shopCount)
        }

        /*
         * Find genre matched to interest of user.
         * Genre currently a type of cuisine.
         */
        private fun findFrequentGenre(context: Context, genres: Array<String>): String? {
            // Keep only genres that are in the known genre list
            val genreSet = genres.intersect(this.genres)

            // Get history from 21 days ago to 14 days ago
            val to = System.currentTimeMillis()
            val from = to - TimeUnit.DAYS.toMillis(21)
            val past = TimeUnit.DAYS.toMillis(14)
            val records = PhotoHistoryDao.getTimestampsBetween(context, from, to - past) as HashMap<String, Long>
            // Entries are sorted newest first, so the genre with the latest timestamp that is also
            // in genreSet wins. A null result means nothing matched, and the caller then falls
            // back to a random genre.
            for (entry in records.toList().sortedWith(compareByDescending { it.second })) {
                if (genreSet.contains(entry.first)) {
                    return entry.first as String
                }
            }
            return null
        }

        /**
         * Resource genres are filtered against this fixed list before history matching, so only
         * genres in both can come from history.
         */
        private val genres =
                listOf("焼肉", "ラーメン", "パスタ", "寿司", "お好み焼き",
                        "カレー", "たこ焼き", "ピザ", "ハンバーグ", "誕生日ケーキ")
    }

}
