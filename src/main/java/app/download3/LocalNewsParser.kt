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
                    rows.add(localNewsRow(json.getJSONObject(key), key.toInt(), prefCode))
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
