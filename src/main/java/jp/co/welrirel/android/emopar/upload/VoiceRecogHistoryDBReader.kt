/*
 * Summarizes the voice recognition history in the window as count rows, grouped by recognition
 * result and by whether the recorded volume was zero.
 */
package jp.co.welrirel.android.emopar.upload

import android.content.Context
import voice.history.HistoryRecord
import voice.history.VoiceHistoryDao
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class VoiceRecogHistoryDBReader : UploadDataSource {
    override fun getKey(): String {
        return "voicerecog_summary"
    }

    override fun collectData(context: Context?, startTime: Long, endTime: Long): Any {
        if (context == null) {
            // With a null context this returns a bare Any rather than an array.
            return Any()
        }
        val calendar = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        // Every row is labeled with the start day in the default time zone, even when the window
        // spans several days.
        val date = calendar.format(startTime);

        val jsonArray = JSONArray()
        val query = VoiceHistoryDao.queryBetween(context, startTime, endTime)
        // Only result values 0 and 1 are counted, and records with any other result are left out.
        for (recogResult in 0..1) {
            // Volume 0 maps to voiceActive 0 and volume 1 or more maps to 1, so negative volumes
            // fit neither group.
            for (voiceActive in mapOf(
                0 to { recogData: HistoryRecord -> recogData.volume == 0 },
                1 to { recogData: HistoryRecord -> recogData.volume >= 1 })
                .entries) {
                val count = query.count { it.result == recogResult && voiceActive.value(it) }
                // Empty combinations are skipped, so there are at most four rows. For example,
                // three records with result 1 and volume 2 give one row: result 1, voiceActive 1,
                // count 3.
                if (count > 0) {
                    val json = JSONObject()
                    json.put("day", date);
                    json.put("result", recogResult);
                    json.put("voiceActive", voiceActive.key);
                    json.put("count", count);
                    jsonArray.put(json);
                }
            }
        }
        return jsonArray
    }

}
