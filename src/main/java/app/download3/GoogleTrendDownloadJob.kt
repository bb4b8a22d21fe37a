/*
 * Downloads the trend word list from the configured server, stores each well-formed entry in
 * GoogleTrendCache, and saves an IP value carried by other entries while on Wi-Fi. doDownload runs
 * the base download only when two companion checks pass: no cached row has an update time within
 * the recent window, and the current local time is outside the blocked window for that weekday.
 * readStream replaces the cache only when the response array is non-empty, and inserts one record
 * for each entry whose pub_date and insert_date parse. The test-server flag lives in the
 * companion, so it is shared by every instance and read on each getUrl call.
 */
package app.download3

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import app.db.GoogleTrendCache
import app.device2.Logger2
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import jp.co.welrirel.android.environment.db.contact.SearchTopic
import org.json.JSONException
import org.json.JSONObject

class GoogleTrendDownloadJob(context: Context, callback: ContentsCallback?) :
    app.download2.ConfiguredServerDownloadJob(context, callback) {

    override fun getName(): String =
        "GoogleTrend"

    /**
     * Returns false without contacting the server when recent data exists or the time is blocked.
     * The cache query runs first, even during blocked hours. Only when both checks pass does the
     * base class download run, and its result becomes this method's result.
     */
    override fun doDownload(): Boolean {
        val c = context
        return if (hasRecentTrendData(c)) {
            false
        } else if (!isDownloadTime(System.currentTimeMillis())) {
            false
        } else {
            super.doDownload()
        }
    }

    override fun getRequestTag(): String =
        "appid=APP_ID_PLACEHOLDER&ver=1"

    /**
     * The test URL is used while the companion flag is set; otherwise the script name is appended
     * to the EPS server base URL.
     */
    override fun getUrl(): String =
        if (useTestServer) {
            "https://test-server.example/epsv1/google_trend.php"
        } else {
            app.download2.EpsServer.getServerUrl() + "google_trend.php"
        }

    @Throws(IOException::class)
    public override fun readStream(inputStream: java.io.InputStream): Boolean {
        // The whole response is read into memory as UTF-8 first, because the JSON array is parsed
        // in one piece.
        val text = java.io.InputStreamReader(inputStream, "UTF-8").readText()
        var isSuccess = false

        try {
            val arrayJson = org.json.JSONArray(text)
            val locale = Locale.getDefault()
            val dateFormat: java.text.DateFormat =
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
            Logger2.debug("GoogleTrend", "onCompleteDownload contents length:" + arrayJson.length())

            // An empty array leaves the existing cache untouched. A non-empty one clears the cache
            // before any entry is checked, so if every entry then fails, the cache ends up empty
            // and false is returned.
            if (arrayJson.length() > 0) {
                GoogleTrendCache.clearTrends(context)
            }

            val c = arrayJson.length()
            for (i in 0..c - 1) {
                // Each entry has its own try, so one bad entry does not stop the loop. Only an
                // exception thrown from inside the JSONException handler, such as one from
                // saveDeviceIp, reaches the outer catch and ends the loop.
                try {
                    val jsonObj = arrayJson.get(i) as org.json.JSONObject
                    // A missing field or a wrong type among these getters throws JSONException,
                    // which sends the whole entry to saveDeviceIp instead of the cache.
                    val index = jsonObj.getInt("_index")
                    val word = jsonObj.getString("word")
                    val word_kana = jsonObj.getString("word_kana")
                    val traffic = jsonObj.getString("traffic")
                    val description = jsonObj.getString("description")
                    // parse throws ParseException when the text does not match "yyyy-MM-dd
                    // HH:mm:ss"; the entry is then logged and skipped. Times are read in the
                    // device's default time zone.
                    val pubDate = dateFormat.parse(jsonObj.getString("pub_date"))

                    if (pubDate != null) {
                        val pubDateMillis = pubDate.getTime()
                        val newsTitle1 = jsonObj.getString("news_title1")
                        val newsUrl1 = jsonObj.getString("news_url1")
                        val newsSource1 = jsonObj.getString("news_source1")
                        val newsTitle2 = jsonObj.getString("news_title2")
                        val newsUrl2 = jsonObj.getString("news_url2")
                        val newsSource2 = jsonObj.getString("news_source2")
                        val insertDate = dateFormat.parse(jsonObj.getString("insert_date"))

                        if (insertDate != null) {
                            val insertDateMillis = insertDate.getTime()
                            GoogleTrendCache.insertTrend(
                                context,
                                jp.co.welrirel.android.environment.db.data.GoogleTrendData(
                                    index,
                                    word,
                                    word_kana,
                                    traffic,
                                    description,
                                    pubDateMillis,
                                    newsTitle1,
                                    newsUrl1,
                                    newsSource1,
                                    newsTitle2,
                                    newsUrl2,
                                    newsSource2,
                                    insertDateMillis
                                )
                            )
                            // One stored record is enough for the method to report success, even
                            // if other entries were skipped.
                            isSuccess = true
                        }
                    }
                } catch (e: org.json.JSONException) {
                    // Entries that are not trend records may carry the device IP
                    saveDeviceIp(arrayJson.get(i))
                    Logger2.debug("GoogleTrend", "[JSONException] " + e.message)
                } catch (e: java.text.ParseException) {
                    Logger2.debug("GoogleTrend", "[ParseException] " + e.message)
                }
            }
        } catch (e: org.json.JSONException) {
            // When the text is not a JSON array, the full response is logged and false is
            // returned. The cache is untouched, because the clear only runs after a successful
            // parse.
            Logger2.error("GoogleTrend", "JSON parse error: $text")
        }

        return isSuccess
    }

    /**
     * Stores the "ip" value and the time it was saved, only while the active network has Wi-Fi
     * transport. Entries without "ip" are ignored.
     */
    @Throws(JSONException::class)
    private fun saveDeviceIp(item: Any) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.getActiveNetwork()

        // A null capabilities object counts as not Wi-Fi, because the result is compared against
        // true.
        if (connectivityManager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        ) {
            // This logs "null" for a non-object item and an empty string for an object without
            // "ip", since optString returns "" for an absent key.
            Logger2.debug("GoogleTrend", "Skip not wifi network. IP:" + (item as? JSONObject)?.optString("ip"))
            return
        }

        // Non-object items are dropped here, after the Wi-Fi check has passed.
        val jsonObject = item as? org.json.JSONObject ?: return

        if (jsonObject.has("ip")) {
            val ip = jsonObject.getString("ip")
            Logger2.debug("GoogleTrend", "Save-IP: $ip")
            // Both keys are overwritten on each save, and apply() writes them asynchronously.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPreferences.edit()
            editor.putString("device_ip", ip)
            editor.putLong("device_ip_timestamp", System.currentTimeMillis())
            editor.apply()
        }
    }

    companion object {
        /**
         * A single flag for all instances; setUseTestServer affects every later getUrl call.
         */
        private var useTestServer = false

        fun isUseTestServer(): Boolean {
            return useTestServer
        }

        fun setUseTestServer(useTestServer: Boolean) {
            app.download3.GoogleTrendDownloadJob.useTestServer = useTestServer
        }

        // True if trend data was stored from three hours ago up to one day ahead
        @JvmStatic
        fun hasRecentTrendData(context: Context): Boolean {
            val endMillis = System.currentTimeMillis()
            // With the current time T, the query accepts UPDATE_MILLIS strictly between T −
            // 10800000 and T + 86400000. Both bounds are excluded.
            val startMillis = endMillis - 10800000
            val endDay = endMillis + 86400000
            val cursor = context.getContentResolver().query(
                SearchTopic.URI_GOOGLE_TREND,
                arrayOf("UPDATE_MILLIS"),
                "UPDATE_MILLIS> ? AND UPDATE_MILLIS< ?",
                arrayOf(startMillis.toString(), endDay.toString()),
                null
            )
            // A null cursor counts as no recent data, so this check then lets the download
            // proceed.
            return if (cursor != null) {
                val count = cursor.getCount()
                cursor.close()
                count > 0
            } else {
                false
            }
        }

        // False inside the blocked time window of the given day of week
        @JvmStatic
        fun isDownloadTime(timestamp: Long): Boolean {
            // Uses the default time zone and calendar, so the windows are in device local time.
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(timestamp)
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

            // Monday blocks 00:30–08:30 and Tuesday to Friday block 02:30–08:30. Saturday and
            // Sunday both fall through to the 00:30–12:30 window.
            if (dayOfWeek != Calendar.SUNDAY) {
                if (dayOfWeek == Calendar.MONDAY) {
                    return !isInTimeRange(hourOfDay, minute, 0, 30, 8, 30)
                }
                if (dayOfWeek != Calendar.SATURDAY) {
                    return !isInTimeRange(hourOfDay, minute, 2, 30, 8, 30)
                }
            }
            return !isInTimeRange(hourOfDay, minute, 0, 30, 12, 30)
        }

        private fun isInTimeRange(
            hourOfDay: Int,
            minute: Int,
            startHour: Int,
            startMinute: Int,
            endHour: Int,
            endMinute: Int
        ): Boolean {
            // Hours strictly between start and end are wholly inside. The start hour counts from
            // startMinute on, and the end hour counts until endMinute. For 2:30–8:30: 02:29 is
            // outside, 02:30 is inside, 08:29 is inside and 08:30 is outside. This assumes
            // startHour is less than endHour.
            return startHour + 1 <= hourOfDay && hourOfDay < endHour ||
                    (hourOfDay == startHour && minute >= startMinute) ||
                    (hourOfDay == endHour && minute < endMinute)
        }
    }
}
