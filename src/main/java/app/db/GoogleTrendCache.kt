/*
 * Caches trend entries and the words a user has read in two content-provider tables, and filters
 * both by age against the current time. Trends are written with insertTrend and removed with
 * clearTrends; read marks are written with markWordRead and removed with unmarkWordRead. Queries
 * return only rows newer than a cutoff: trends use TimeSpans.getHalfDayMillis and read marks use
 * TimeSpans.getDayMillis. queryUnreadTrends joins the two tables by word, and the companion
 * exposes one shared TrendCacheStore through static delegates.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import jp.co.welrirel.android.environment.db.contact.SearchTopic
import jp.co.welrirel.android.environment.db.data.GoogleTrendData

/**
 * Abstract with no members of its own, so it serves only as a namespace for the store and its
 * static entry points.
 */
abstract class GoogleTrendCache {

    class TrendCacheStore {

        fun queryTrends(context: Context): List<GoogleTrendData> {
            val list = mutableListOf<GoogleTrendData>()
            // A row is returned only if its UPDATE_MILLIS is at or after now minus the half-day
            // span. For example, with now 100000 and a span of 40000, a row stamped 59999 is
            // dropped. Rows come back ordered by _index.
            val minDateTime = System.currentTimeMillis() - TimeSpans.getHalfDayMillis()
            val selection = "UPDATE_MILLIS >=" + minDateTime
            // A null cursor is skipped, so an empty list is returned; use closes the cursor after
            // the loop.
            context.contentResolver.query(SearchTopic.URI_GOOGLE_TREND, null, selection, null, "_index", null)?.use {
                while (it.moveToNext()) {
                    list.add(it.cursorToTrend())
                }
            }
            return list
        }

        /**
         * Returns the unread trends first, followed by the already read ones ordered by their read time.
         */
        fun queryUnreadTrends(context: Context): List<GoogleTrendData> {
            val unread = mutableListOf<GoogleTrendData>()
            // Each trend is paired with its read time so the read trends can be sorted after the
            // scan.
            val readed = mutableMapOf<GoogleTrendData, Long>()

            // read item
            val readItems = queryReadTimestamps(context)

            // query
            val minDateTime = System.currentTimeMillis() - TimeSpans.getHalfDayMillis()
            // Trend rows use the half-day cutoff, but read marks use the longer day cutoff from
            // queryReadTimestamps. A word read within the day therefore still counts as read.
            val selection = "UPDATE_MILLIS >=" + minDateTime
            context.contentResolver.query(SearchTopic.URI_GOOGLE_TREND, null, selection, null, "_index", null)?.use {
                while (it.moveToNext()) {
                    val data = it.cursorToTrend()
                    if (readItems.containsKey(data.word)) {
                        // The fallback 0 is never reached because containsKey was checked first.
                        readed[data] = readItems[data.word] ?: 0
                    } else {
                        unread.add(data)
                    }
                }

                // sort read items by read time
                val listReaded = readed.toList().sortedWith(TrendOrderComparator()).map { p -> p.first }
                unread.addAll(listReaded)
            }
            return unread
        }

        fun queryReadTimestamps(context: Context): Map<String, Long> {
            // Keyed by word. If several rows share a word, the last row read overwrites the
            // earlier ones.
            val readItems = mutableMapOf<String, Long>()

            // query
            val minDateTime = System.currentTimeMillis() - TimeSpans.getDayMillis()
            val selection = "TIMESTAMP >=?"
            // The cutoff is passed as a bound argument here, unlike the concatenated selection
            // used for trend rows.
            val selectionArgs = arrayOf(minDateTime.toString())
            context.contentResolver.query(SearchTopic.URI_READ_GOOGLE_TREND, null, selection, selectionArgs, null, null)?.use {
                while (it.moveToNext()) {
                    val word = it.getString(it.getColumnIndex("word"))
                    readItems[word] = it.getLong(it.getColumnIndex("TIMESTAMP"))
                }
            }
            return readItems
        }

        fun insertTrend(context: Context, data: GoogleTrendData) {
            val cv = ContentValues()
            // These column names must match the ones cursorToTrend reads back.
            cv.put("_index", data.index)
            cv.put("word", data.word)
            cv.put("word_kana", data.wordKana)
            cv.put("traffic", data.traffic)
            cv.put("description", data.desc)
            cv.put("pub_date", data.pubDate)
            cv.put("news_title1", data.newsTitle1)
            cv.put("news_url1", data.newsUrl1)
            cv.put("news_source1", data.newsSource1)
            cv.put("news_title2", data.newsTitle2)
            cv.put("news_url2", data.newsUrl2)
            cv.put("news_source2", data.newsSource2)
            // updateAt is the value the freshness filters compare against, so a stale updateAt
            // hides the row from every query.
            cv.put("UPDATE_MILLIS", data.updateAt)
            context.contentResolver.insert(SearchTopic.URI_GOOGLE_TREND, cv)
        }

        fun clearTrends(context: Context) {
            // Passes no selection or arguments, so the provider receives no row filter.
            context.contentResolver.delete(SearchTopic.URI_GOOGLE_TREND, null, null)
        }

        fun isWordRead(context: Context, word: String): Boolean {
            val minDateTime = System.currentTimeMillis() - TimeSpans.getDayMillis()
            val selection = "word =? AND TIMESTAMP >=?"
            val selectionArgs = arrayOf(word, minDateTime.toString())
            context.contentResolver.query(SearchTopic.URI_READ_GOOGLE_TREND, null, selection, selectionArgs, null, null)?.use {
                // Returning inside use still closes the cursor. A null cursor falls through and
                // returns false.
                return it.count >= 1
            }
            return false
        }

        fun markWordRead(context: Context, word: String, timestamp: Long) {
            // Deleting first keeps at most one read row per word on this path, so the new
            // timestamp replaces the old one.
            unmarkWordRead(context, word)
            val cv = ContentValues()
            cv.put("word", word)
            cv.put("TIMESTAMP", timestamp)
            context.contentResolver.insert(SearchTopic.URI_READ_GOOGLE_TREND, cv)
        }

        fun unmarkWordRead(context: Context, word: String) {
            // Matches on word alone, regardless of age, so old rows for the word are removed too.
            val selection = "word =?"
            val selectionArgs = arrayOf(word)
            context.contentResolver.delete(SearchTopic.URI_READ_GOOGLE_TREND, selection, selectionArgs)
        }

        private fun Cursor.cursorToTrend(): GoogleTrendData {
            val index = getInt(getColumnIndex("_index"))
            val word = getString(getColumnIndex("word"))
            val wordKana = getString(getColumnIndex("word_kana"))
            val traffic = getString(getColumnIndex("traffic"))
            val description = getString(getColumnIndex("description"))
            val pubDate = getLong(getColumnIndex("pub_date"))
            val newsTitle1 = getString(getColumnIndex("news_title1"))
            val newsUrl1 = getString(getColumnIndex("news_url1"))
            val newsSource1 = getString(getColumnIndex("news_source1"))
            val newsTitle2 = getString(getColumnIndex("news_title2"))
            val newsUrl2 = getString(getColumnIndex("news_url2"))
            val newsSource2 = getString(getColumnIndex("news_source2"))
            val updateMillis = getLong(getColumnIndex("UPDATE_MILLIS"))
            // word, wordKana and traffic are asserted non-null, so a row with null in any of them
            // throws NullPointerException while the list is being built.
            return GoogleTrendData(index, word!!, wordKana!!, traffic!!, description, pubDate, newsTitle1, newsUrl1, newsSource1, newsTitle2, newsUrl2, newsSource2, updateMillis)
        }

        /**
         * Orders read trends by their read timestamp.
         */
        class TrendOrderComparator : Comparator<Pair<GoogleTrendData, Long>> {
            override fun compare(o1: Pair<GoogleTrendData, Long>, o2: Pair<GoogleTrendData, Long>): Int {
                // Compares only the read timestamps, not the trend data.
                return (o1.second).compareTo(o2.second)
            }
        }
    }

    companion object {

        /**
         * TrendCacheStore holds no fields, so sharing this one instance carries no state between
         * callers.
         */
        val store = TrendCacheStore()

        @JvmStatic
        fun getTrends(context: Context): List<GoogleTrendData> {
            return store.queryTrends(context)
        }

        @JvmStatic
        fun getTrendsWithoutRead(context: Context): List<GoogleTrendData> {
            return store.queryUnreadTrends(context)
        }

        @JvmStatic
        fun getReadTimestamps(context: Context): Map<String, Long> {
            return store.queryReadTimestamps(context)
        }

        @JvmStatic
        fun isWordRead(context: Context, word: String): Boolean {
            return store.isWordRead(context, word)
        }

        @JvmStatic
        fun markWordRead(context: Context, word: String, timestamp: Long) {
            store.markWordRead(context, word, timestamp)
        }

        @JvmStatic
        fun unmarkWordRead(context: Context, word: String) {
            store.unmarkWordRead(context, word)
        }

        @JvmStatic
        fun insertTrend(context: Context, data: GoogleTrendData) {
            store.insertTrend(context, data)
        }

        @JvmStatic
        fun clearTrends(context: Context) {
            store.clearTrends(context)
        }

    }
}
