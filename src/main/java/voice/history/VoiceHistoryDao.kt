/*
 * Reads and writes the voicerecog_history table through the database that
 * DatabaseHelper.getInstance provides. Inserts stamp each row with the current time in
 * milliseconds. Range queries filter on that time column, and clearAll empties the table. Query
 * rows pass through the private Cursor extension mapToList, which builds one HistoryRecord per
 * row.
 */
package voice.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.util.DebugLog

object VoiceHistoryDao {

    // 写入一条语音识别历史记录
    fun insertRecord(context: Context, result: Int, volume: Int): Long {
        DebugLog.debugLog("VoiceRecogHistoryDao", "insert result:${result}, volume:$volume")
        val db = writableDatabase(context)
        val values = ContentValues().apply {
            put("time", System.currentTimeMillis())
            put("result", result)
            put("volume", volume)
        }
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert("voicerecog_history", null, values)
    }

    // 查询时间段内的所有记录（时间范围是[start,end)，包含start，不含end）
    fun queryBetween(context: Context, start: Long, end: Long): ArrayList<HistoryRecord> {
        val db = readableDatabase(context)
        // Bounds go in as string arguments. With start=1000 and end=2000, times 1000 and 1999
        // match but 2000 does not, so adjacent windows never share a row.
        val cursor = db.query(
            "voicerecog_history", null,
            "time>=? AND time<?", arrayOf(start.toString(), end.toString()),
            null, null, null
        )
        // use closes the cursor even if mapping throws; a null cursor skips to the empty list
        // below.
        cursor?.use {
            return it.mapToList { c ->
                HistoryRecord(
                    c.getInt(c.getColumnIndex("_id")),
                    c.getLong(c.getColumnIndex("time")),
                    c.getInt(c.getColumnIndex("result")),
                    c.getInt(c.getColumnIndex("volume"))
                )
            }
        }
        return arrayListOf()
    }

    // 删除所有记录
    fun clearAll(context: Context) {
        // A null where clause deletes every row.
        writableDatabase(context).delete("voicerecog_history", null, null)
    }

    private fun readableDatabase(context: Context) =
        DatabaseHelper.getInstance(context).readableDatabase

    private fun writableDatabase(context: Context) =
        DatabaseHelper.getInstance(context).writableDatabase

    // 逐行读取游标并转换为列表
    private fun <T> Cursor.mapToList(transform: (Cursor) -> T): ArrayList<T> {
        val list = ArrayList<T>()
        // The cursor starts before the first row, so an empty result never enters the loop and
        // yields an empty list.
        while (moveToNext()) {
            list.add(transform(this))
        }
        return list
    }

}
