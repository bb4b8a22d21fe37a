package app.download3

import android.content.Context
import app.db.LocalNewsDao
import app.device2.Logger2
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStreamReader

/**
 * Stores a local news data file (see LocalNewsDataDownload). The file format is inferred, as the
 * other data files (Spot2Parser, GourmetLocalInsertUtil): a JSON object keyed by the news index,
 * each value holding the local news columns that LocalNewsDownloadTask reads.
 */
abstract class LocalNewsParser {
    companion object {
        private const val TAG = "LocalNewsParser"

        /** Stores the news read from isr under prefCode; isr is left open. */
        fun insertRecords(context: Context, prefCode: String, isr: InputStreamReader) {
            Logger2.debug(TAG, "Start parse")
            val rows = ArrayList<LocalNewsData>()
            val json = JSONObject(isr.readText())
            for (key in json.keys()) {
                try {
                    val item = json.getJSONObject(key)
                    rows.add(LocalNewsData(
                        key.toInt(),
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
                    ))
                } catch (e: NumberFormatException) {
                    Logger2.error(TAG, "skip $key: $e")
                } catch (e: JSONException) {
                    Logger2.error(TAG, "skip $key: $e")
                }
            }
            if (rows.isNotEmpty()) {
                LocalNewsDao.insertNews(context, rows.toTypedArray())
            }
        }
    }
}
