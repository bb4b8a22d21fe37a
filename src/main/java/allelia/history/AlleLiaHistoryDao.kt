/*
 * Records and reads timestamped action history in the allelia_history table. insertHistory adds a
 * row stamped with the current time, queryHistory returns the rows in a time range as HistoryEntry
 * objects, and clearHistory empties the table. Every call gets its database from
 * Catcher.getInstance, so each call needs a usable context.
 */
package allelia.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.util.DebugLog

object AlleLiaHistoryDao {
    private const val TABLE_NAME = "allelia_history"

    @JvmStatic
    fun insertHistory(context: Context, action: String, name: String): Long {

        DebugLog.debugLog("AlleLiaHistoryDao", "insert $action -> $name")
        val db = getWritableDb(context)
        val values = ContentValues()
        values.put("time", System.currentTimeMillis())
        values.put("action", action)
        values.put("name", name)
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return db.insert(TABLE_NAME, null, values)

    }

    @JvmStatic
    fun queryHistory(
        context: Context,
        startTime: Long,
        endTime: Long
    ): ArrayList<HistoryEntry> {
        // The range is half-open: with startTime 1000 and endTime 2000, a row at 1000 is returned
        // and a row at 2000 is not.
        val condition = "time>=? AND time<?"
        val params = arrayOf(startTime.toString(), endTime.toString())
        val db = getReadableDb(context)
        db.query(TABLE_NAME, null, condition, params, null, null, null)
            ?.use {
                return mapCursorToList(it){
                    HistoryEntry(
                        _id = it.getInt(it.getColumnIndex("_id")),
                        time = it.getLong(it.getColumnIndex("time")),
                        action = it.getString(it.getColumnIndex("action")),
                        name = it.getString(it.getColumnIndex("name"))
                    )
                }
            }
        // Reached only when query gives a null cursor; on the other path, use closes the cursor
        // after mapping.
        return ArrayList()
    }

    @JvmStatic
    fun clearHistory(context: Context) {
        // A null where clause deletes every row.
        getWritableDb(context)
            .delete(TABLE_NAME, null, null)
    }


    private fun getWritableDb(context: Context) = Catcher.getInstance(context).writableDatabase
    private fun getReadableDb(context: Context) = Catcher.getInstance(context).readableDatabase

    /**
     * Walks from the cursor's current position to its end, so a fresh cursor yields all rows and
     * an empty cursor yields an empty list.
     */
    private fun <T> mapCursorToList(cursor: Cursor, converter: (Cursor) -> T): ArrayList<T> {
        val list = ArrayList<T>()
        while( cursor.moveToNext() ){
            list.add(converter.invoke(cursor))
        }
        return list
    }
}
