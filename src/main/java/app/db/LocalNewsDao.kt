/*
 * Reads and writes local news rows and per-pref last-update timestamps through the LocalNews
 * content URIs, and builds a map from pref codes to integer tags. getPrefCodeTypeMap gathers codes
 * from the home, office and speakable place records, the home country preference and recently
 * visited frequent prefs, giving each source its own tag. getLastUpdateTimestamp and
 * saveUpdateTimestamp share the update-status table, which saveUpdateTimestamp keeps at one row
 * per pref code. deleteOldNews prunes news by age, keeping rows of the site named in its arguments
 * twice as long as the rest.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.citycode.CityCodeExplorer
import app.device2.Logger2
import java.util.Calendar
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.db.contact.LocalNews
import jp.co.welrirel.android.environment.db.data.LocalNewsData

abstract class LocalNewsDao {

    companion object {

        fun deleteOldNews(context: Context) {
            // Rows whose site equals the first argument are removed once older than 14 days, and
            // rows of any other site once older than 7 days; both cutoffs are epoch millis
            // compared with date.
            context.contentResolver.delete(
                LocalNews.URI_CONTENT,
                "(site =? AND date < ?) OR (site !=? AND date < ?)",
                arrayOf(
                    "号外NET",
                    (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14)).toString(),
                    "号外NET",
                    (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).toString(),
                )
            )
        }

        /**
         * Returns -1 when the cursor is null or has no row; with several rows only the first one's
         * timestamp is read.
         */
        fun getLastUpdateTimestamp(context: Context, prefCode: String): Long {
            val cursor = context.contentResolver.query(
                LocalNews.URI_UPDATE_STATUS,
                null,
                "pref_code= ?",
                arrayOf(prefCode),
                null
            )
            return cursor?.use {
                if (cursor.count > 0) {
                    cursor.moveToNext()
                    cursor.getLong(cursor.getColumnIndex("last_update_timestamp"))
                } else {
                    -1
                }
            } ?: -1
        }

        fun getNewsByPrefCodes(context: Context, prefCodes: List<String>): List<LocalNewsData> {
            val list = mutableListOf<LocalNewsData>()
            // Returning early also avoids building "pref_code in ()", which SQLite rejects as a
            // syntax error.
            if (prefCodes.isEmpty()) {
                return list
            }
            // One placeholder per code, so ["13", "14"] gives "pref_code in (?,?)" bound to those
            // two values.
            val query = "pref_code in (" + prefCodes.joinToString(",") { "?" } + ")"
            context.contentResolver.query(
                LocalNews.URI_CONTENT,
                null,
                query,
                prefCodes.toTypedArray(),
                "date desc"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(
                        LocalNewsData(
                            cursor.getIntColumn("_index"),
                            cursor.getStringColumn("title"),
                            cursor.getStringColumn("title_tts"),
                            cursor.getLongColumn("date"),
                            cursor.getStringColumn("credit_name"),
                            cursor.getStringColumn("url"),
                            cursor.getStringColumn("pref"),
                            cursor.getStringColumn("pref_code"),
                            cursor.getDoubleColumn("lat"),
                            cursor.getDoubleColumn("lng"),
                            cursor.getStringColumn("level"),
                            cursor.getStringColumn("site"),
                            cursor.getStringColumn("preword1"),
                            cursor.getStringColumn("preword2"),
                            cursor.getStringColumn("preword1_tts"),
                            cursor.getStringColumn("preword2_tts"),
                            cursor.getStringColumn("class"),
                            cursor.getStringColumn("category"),
                            cursor.getIntColumn("read_flg")
                        )
                    )
                }
            }
            // Keeps only the first row seen for each url, which under the date desc order is the
            // newest one; because the set holds nullable strings, only the first row with a null
            // url survives.
            val urlSet = mutableSetOf<String?>()
            val uniqueList = mutableListOf<LocalNewsData>()
            list.forEach {
                if (urlSet.add(it.url)) {
                    uniqueList.add(it)
                }
            }
            return uniqueList
        }

        fun countNewsByPrefCode(context: Context, prefCode: String): Int {
            var count = 0
            // The count is read from the single aggregate column; a null cursor or no result row
            // leaves it at 0.
            context.contentResolver.query(
                LocalNews.URI_CONTENT,
                arrayOf("count(*) AS count"),
                "pref_code=?",
                arrayOf(prefCode),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
            }
            return count
        }

        /**
         * Each source adds its tag to every code it contributes: 1 for codes near home, 4 near the
         * office, 5 near the speakable place, 2 for the home country preference and 3 for recently
         * visited prefs. A code from several sources collects several tags, for example [1, 4]
         * when it lies near both home and office. A missing record or a null lookup result only
         * logs and skips that source.
         */
        fun getPrefCodeTypeMap(context: Context): Map<String, MutableList<Int>> {
            val m = mutableMapOf<String, MutableList<Int>>()
            // Home is searched with a radius of 50000.0, five times the 10000.0 used for the
            // office and the speakable place.
            HomesDao.getHomeRecord(context)?.let { home ->
                CityCodeExplorer.getInstance(context).findPrefCodesNearby(home.location, 50000.0)?.let { homePrefs ->
                    homePrefs.forEach {
                        m[it] = mutableListOf(1)
                    }
                }
            } ?: run {
                Logger2.debug("LocalNewsDao", "home is not set")
            }
            HomesDao.getOfficeRecord(context)?.let { office ->
                CityCodeExplorer.getInstance(context).findPrefCodesNearby(office.location, 10000.0)
                    ?.let { officePrefs ->
                        officePrefs.forEach {
                            if (m.containsKey(it)) {
                                m[it]?.add(4)
                            } else {
                                m[it] = mutableListOf(4)
                            }
                        }
                    }
            } ?: run {
                Logger2.debug("LocalNewsDao", "office is not set")
            }
            HomesDao.getSpeakablePlaceRecord(context)?.let { speakable ->
                CityCodeExplorer.getInstance(context).findPrefCodesNearby(speakable.location, 10000.0)
                    ?.let { speakablePrefs ->
                        speakablePrefs.forEach {
                            if (m.containsKey(it)) {
                                m[it]?.add(5)
                            } else {
                                m[it] = mutableListOf(5)
                            }
                        }
                    }
            } ?: run {
                Logger2.debug("LocalNewsDao", "speakable is not set")
            }
            // A value of "0" means the preference is unset, and a stored null is also treated as
            // "0".
            val countryCode =
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("preference_your_homecountry", "0") ?: "0"
            if (countryCode != "0") {
                if (m.containsKey(countryCode)) {
                    m[countryCode]?.add(2)
                } else {
                    m[countryCode] = mutableListOf(2)
                }
            } else {
                Logger2.debug("LocalNewsDao", "homecountry is not set")
            }


            // Takes up to 5 frequent prefs, looks up each one's latest visit and keeps only those
            // visited within the last 90 days, tagging the visit's id with 3.
            PrefVisitDao.getFrequentPrefs(context, 5).map {
                PrefVisitDao.getLatestVisitForPref(context, it)
            }.filter {
                it.lastVisitTime >= Calendar.getInstance().timeInMillis - TimeUnit.DAYS.toMillis(90)
            }.forEach {
                if (m.containsKey(it.id)) {
                    m[it.id]?.add(3)
                } else {
                    m[it.id] = mutableListOf(3)
                }
            }
            return m
        }

        /**
         * All rows go to the provider in one bulkInsert call rather than one insert per item.
         */
        fun insertNews(context: Context, dataList: Array<LocalNewsData>) {
            context.contentResolver.bulkInsert(
                LocalNews.URI_CONTENT,
                dataList.map { it.toContentValues() }.toTypedArray()
            )
        }

        /**
         * Deleting before inserting keeps at most one timestamp row per pref code, so
         * getLastUpdateTimestamp reads the latest value.
         */
        fun saveUpdateTimestamp(context: Context, prefCode: String, time: Long) {
            context.contentResolver.delete(
                LocalNews.URI_UPDATE_STATUS,
                "pref_code=?",
                arrayOf(prefCode)
            )
            context.contentResolver.insert(
                LocalNews.URI_UPDATE_STATUS,
                ContentValues().apply {
                    put("pref_code", prefCode)
                    put("last_update_timestamp", time)
                }
            )
        }

        fun markNewsAsRead(context: Context, url: String?) {
            // A null or empty url returns without touching the database.
            if (TextUtils.isEmpty(url)) {
                return
            }
            // The update inside the loop matches every row with this url, setting read_flg to 1 on
            // each; when no row matches, no update is issued.
            context.contentResolver.query(
                LocalNews.URI_CONTENT,
                null,
                "url=?",
                arrayOf(url),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val values = ContentValues()
                    values.put("read_flg", 1)
                    context.contentResolver.update(
                        LocalNews.URI_CONTENT,
                        values,
                        "url=?",
                        arrayOf(url)
                    )
                }
            }
        }
    }
}
