/*
 * Stores and reads home widget actions in the homewidget_history table of the database opened
 * through HomeWidgetHistoryDb. Each insert is stamped with the current time. Reads filter either
 * by action, to find the newest add or del, or by a time range. Each call fetches the helper
 * instance again through getReadableDb or getWritableDb.
 */
@file:JvmName("HomeWidgetHistoryDao")

package app.homewidget

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import app.util.DebugLog.debugLog

fun insertHistory(context: Context, action: String, name: String): Long {
    debugLog("HomeWidgetHistoryDao", "insert $action -> $name")
    val db = getWritableDb(context)
    val values = ContentValues().apply {
        put("time", System.currentTimeMillis())
        put("action", action)
        put("name", name)
    }

    // Returns the new row id, or -1 when the insert fails.
    return db.insert("homewidget_history", null, values)
}

fun clearHistory(context: Context) {
    val db = getWritableDb(context)
    db.delete("homewidget_history", null, null)
}

/**
 * Returns true when no add or del row exists, so an empty history counts like a deletion.
 */
fun isLastActionDelete(context: Context): Boolean {
    val db = getReadableDb(context)
    // actionカラムがadd/delの行のうち、最新のものを取得
    db.query("homewidget_history", null,
        "action=? OR action=?",
        arrayOf("add", "del"), null, null, "time desc limit 1")
        ?.use {
            if (it.count < 1) return true
            it.moveToNext()
            // Only the newest add or del row is read. For example, an add at time 100 and a del at
            // time 200 give true.
            return it.getString(it.getColumnIndex("action")) == "del"
        }
    return true
}

fun queryHistory(context: Context,
                 startTime: Long, endTime: Long): ArrayList<HistoryEntry> {
    val db = getReadableDb(context)
    // The range includes startTime and excludes endTime, so back-to-back ranges never share a row.
    // No order is given, so rows come back in whatever order the query returns.
    db.query("homewidget_history", null,
        "time>=? AND time<?",
        arrayOf(startTime.toString(), endTime.toString()),
        null, null, null)?.use { cursor ->
            return cursor.mapToList {
                HistoryEntry(
                    getInt(getColumnIndex("_id")),
                    getLong(getColumnIndex("time")),
                    getString(getColumnIndex("action")),
                    getString(getColumnIndex("name"))
                )
            }
        }

    return arrayListOf()
}

/**
 * Runs block with the cursor as receiver on each row after the cursor's current position,
 * collecting the results in order.
 */
private fun <T> Cursor.mapToList(block: Cursor.() -> T): ArrayList<T> {
    val list = arrayListOf<T>()
    while (moveToNext()) {
        block().also { list += it }
    }

    return list
}

private fun getReadableDb(context: Context): SQLiteDatabase {
    val helper = HomeWidgetHistoryDb.getInstance(context)
    return helper.readableDatabase
}

private fun getWritableDb(context: Context): SQLiteDatabase {
    val helper = HomeWidgetHistoryDb.getInstance(context)
    return helper.writableDatabase
}
