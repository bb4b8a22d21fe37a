package app.download3

import android.content.Context
import app.db.LocalNewsDao
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.io.InputStreamReader

/**
 * 地域ニュースダウンロード. Fetches the news of the pref codes in newsList from the contents
 * server, drops the expired rows and stores the new ones through LocalNewsDao, with each code's
 * update time. The answer format is inferred (no file shows it): JSON named by the local news
 * columns, {"news":[{"_index":1,"title":..,"title_tts":..,"date":ms,"credit_name":..,"url":..,
 * "pref":..,"pref_code":"13","lat":35.6,"lng":139.7,"level":..,"site":..,"preword1":..,
 * "preword2":..,"preword1_tts":..,"preword2_tts":..,"class":..,"category":..}]}.
 */
class LocalNewsDownloadTask(
    context: Context,
    downloadCallback: ContentsCallback?,
    private val callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, downloadCallback) {
    init {
        token = "GET"
    }

    /** The pref codes whose news is fetched; null until the catcher sets it. */
    var newsList: List<String>? = null

    override fun getName(): String =
        "LocalNews"

    override fun getUrl(): String? {
        // No URL exists before the pref codes are given.
        val codes = newsList ?: return null
        return ServerUrls.getBaseUrl(debugMode) + "localnews/list?pref_code=" + codes.joinToString(",")
    }

    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug(TAG, "onCompleteDownload $newsList")
        val rows = try {
            val news = JSONObject(InputStreamReader(inputStream, "UTF-8").readText()).getJSONArray("news")
            Array(news.length()) { i ->
                val item = news.getJSONObject(i)
                localNewsRow(item, item.optInt("_index"), item.getString("pref_code"))
            }
        } catch (e: JSONException) {
            Logger2.error(TAG, "can not parse $e")
            callback?.onComplete(false)
            return false
        }
        LocalNewsDao.deleteOldNews(context)
        LocalNewsDao.insertNews(context, rows)
        val now = System.currentTimeMillis()
        newsList?.forEach { LocalNewsDao.saveUpdateTimestamp(context, it, now) }
        callback?.onComplete(true)
        return true
    }

    companion object {
        private const val TAG = "LocalNewsDownloadContents"

        /**
         * Chooses between the two base URLs; the debug menu switches it.
         */
        @JvmField
        var debugMode = false
    }
}

/** One stored local news row from an answer's entry, under the given index and pref code. */
internal fun localNewsRow(item: JSONObject, index: Int, prefCode: String): LocalNewsData =
    LocalNewsData(
        index,
        item.optString("title"),
        item.optString("title_tts"),
        item.optLong("date"),
        item.optString("credit_name"),
        item.optString("url"),
        item.optString("pref"),
        prefCode,
        item.optDouble("lat"),
        item.optDouble("lng"),
        item.optString("level"),
        item.optString("site"),
        item.optString("preword1"),
        item.optString("preword2"),
        item.optString("preword1_tts"),
        item.optString("preword2_tts"),
        item.optString("class"),
        item.optString("category"),
        0
    )
