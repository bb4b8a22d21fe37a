/*
 * Replaces all stored local gourmet records for one prefCode with records parsed from a JSON
 * reader. insertAll first deletes that prefCode's records, then reads the whole JSON object. It
 * turns each top-level entry into a GourmetLocalData whose id is the entry's key, and saves the
 * collected records in one call. optString and optInt read fields strictly by type.
 */
package app.download3

import android.content.Context
import app.db.GourmetDataAccess
import app.device2.Logger2
import jp.co.welrirel.android.environment.db.contact.GourmetLocalData
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStreamReader

abstract class GourmetLocalInsertUtil {
    companion object {
        private const val TAG = "GourmetLocalInsertUtil"

        fun insertAll(context: Context, prefCode: String, isr: InputStreamReader) {

            // 該当データの削除
            GourmetDataAccess.deleteLocalGourmets(context, prefCode)

            Logger2.debug(TAG, "Start parse")

            val gourmetLocalDataList = ArrayList<GourmetLocalData>()
            val json = JSONObject(isr.readText())

            // JSONからオブジェクト取得
            for (key in json.keys()) {
                val data = json.getJSONObject(key)
                val shopId: Int
                try {
                    // A key that is not a decimal integer, such as "12a", throws
                    // NumberFormatException; that entry is skipped and the other entries still
                    // load.
                    shopId = key.toInt()
                    val shopName: String? = optString(data, "\u30e1\u30cb\u30e5\u30fc")
                    val shopKana: String? = optString(data, "\u304b\u306a")
                    // genre is the only field read as an Int; a quoted "3" gives 0.
                    val genre: Int = optInt(data, "\u30e9\u30f3\u30ad\u30f3\u30b0")
                    val detailUrl: String? = optString(data, "\u3082\u3063\u3068\u898b\u308b")
                    val about: String? = optString(data, "\u6982\u8981")
                    val maxDetail: String? = optString(data, "\u8a73\u7d30")
                    val prefecturesLabel: String? = optString(data, "\u90fd\u9053\u5e9c\u770c")
                    val cityName: String? = optString(data, "\u5730\u533a")
                    val shopAddress: String? = optString(data, "\u5834\u6240")
                    val shopUrl: String? = optString(data, "URL")
                    val season: String? = optString(data, "\u65ec")
                    val jenre: String? = optString(data, "\u30b8\u30e3\u30f3\u30eb")
                    val rank: String? = optString(data, "\u767b\u9332\u8005")
                    val shopRemarks: String? = optString(data, "\u5099\u8003")
                    val site: String? = optString(data, "site")

                    val record: GourmetLocalData = GourmetLocalData(
                        shopId,
                        shopName,
                        shopKana,
                        genre,
                        detailUrl,
                        about,
                        maxDetail,
                        prefecturesLabel,
                        cityName,
                        shopAddress,
                        shopUrl,
                        season,
                        jenre,
                        rank,
                        shopRemarks,
                        site)
                    gourmetLocalDataList.add(record)
                } catch (e: Exception) {
                    // Any exception skips the entry, but only number-format and JSON errors are
                    // printed.
                    if (e is NumberFormatException || e is JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // insertAll closes the reader it was given, so the caller hands over ownership of it.
            isr.close()

            // DBインサート
            if (gourmetLocalDataList.isNotEmpty()) run {
                GourmetDataAccess.saveLocalGourmets(context, gourmetLocalDataList.toTypedArray())
            }
        }

        /**
         * Returns null for an absent key and for any non-string value, including numbers and JSON
         * null, instead of converting the value.
         */
        private fun optString(data: JSONObject, key: String?): String? {
            if (!data.has(key)) {
                return null
            }

            val value = data.get(key)
            return if (value is String) {
                value
            } else null
        }

        /**
         * Returns 0 when the key is absent or the value is not boxed as an Int, for example 2.5 or
         * "7".
         */
        private fun optInt(data: JSONObject, key: String?): Int {
            if (!data.has(key)) {
                return 0
            }
            val value = data.get(key)
            return if (value is Int) {
                value
            } else 0
        }
    }
}
