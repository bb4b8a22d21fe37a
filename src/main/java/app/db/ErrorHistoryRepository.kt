/*
 * Reads and writes error-history rows through the ContentResolver at ErrorHistoryData.URI, with
 * every operation on the companion so callers need no instance. insertError stamps each row with
 * the current time. getRecentErrors turns the newest rows into readable text, and getErrorCounts
 * aggregates rows per reason inside a time window. Both readers walk their cursor with the private
 * mapToList helper, and clearAll passes no selection so every row is deleted.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.util.DateUtils
import app.util.DebugLog.debugLog
import jp.co.welrirel.android.environment.db.data.ErrorHistoryData

abstract class ErrorHistoryRepository {

    companion object ErrorHistoryDao {

        @JvmStatic
        fun clearAll(context: Context) {
            context.contentResolver.delete(
                ErrorHistoryData.URI,
                null,
                null
            )
        }

        @JvmStatic
        fun getRecentErrors(context: Context): ArrayList<String> =
            ArrayList<String>().apply {
                // The row limit rides on the sort-order argument, so the provider receives "_id
                // DESC LIMIT 100" and returns at most the 100 highest ids, newest first.
                val cursor = context.contentResolver.query(
                    ErrorHistoryData.URI,
                    null,
                    null,
                    null,
                    "_id DESC LIMIT 100"
                )!!
                cursor.mapToList {
                    // Each row becomes one five-line string; the time column goes through
                    // DateUtils.formatTime and the other columns are inserted as read.
                    add(
                        "Time: ${DateUtils.formatTime(getLong(getColumnIndex("time")))}" +
                                " \nType: ${getString(getColumnIndex("type"))}" +
                                " \nReason: ${getString(getColumnIndex("reason"))}" +
                                " \nTrigger: ${getString(getColumnIndex("trigger"))}" +
                                " \nNotice: ${getString(getColumnIndex("notice"))}"
                    )
                }
                cursor.close()
            }

        fun getErrorCounts(context: Context, start: Long, end: Long): ArrayList<HashMap<String, String?>> =
            ArrayList<HashMap<String, String?>>().apply {
                // GROUP BY is appended to the selection, so each result row is one reason with its
                // row count and latest time between start inclusive and end exclusive; a null
                // cursor returns the empty list.
                val cursor = context.contentResolver.query(
                    ErrorHistoryData.URI,
                    arrayOf("reason", "count(reason)", "max(time)"),
                    "time>=? AND time<? GROUP BY reason",
                    arrayOf(start.toString(), end.toString()),
                    null
                ) ?: return@apply
                if (cursor.count > 0)
                    cursor.mapToList {
                        add(
                            hashMapOf(
                                "reason" to getString(getColumnIndex("reason")),
                                "count" to getString(getColumnIndex("count(reason)")),
                                "lastTime" to getString(getColumnIndex("max(time)"))
                            )
                        )
                    }
                cursor.close()
            }

        /**
         * Returns the companion's own list object, not a copy.
         */
        fun getErrorReasons(): ArrayList<String> = errorReasons

        @JvmStatic
        fun insertError(context: Context, type: String, reason: String, trigger: String?, notice: String?) {
            debugLog(TAG, "insert $type -> $reason")
            context.contentResolver.insert(
                ErrorHistoryData.URI,
                ContentValues().apply {
                    put("time", System.currentTimeMillis())
                    put("type", type)
                    put("reason", reason)
                    put("trigger", trigger)
                    put("notice", notice)
                }
            )
        }

        private const val TAG = "ErrorHistoryDao"

        /**
         * Moves through every remaining row from the cursor's current position and collects the
         * lambda's results; callers here ignore that list and use the lambda only for its add side
         * effect.
         */
        private fun Cursor.mapToList(readProc: Cursor.() -> Boolean): ArrayList<Boolean> {
            val result = ArrayList<Boolean>()
            while (moveToNext())
                result.add(readProc())
            return result
        }

        /**
         * Seven fixed reason strings handed out by getErrorReasons.
         */
        private val errorReasons = arrayListOf<String>(
            "character initializing",
            "working other thread",
            "no topic",
            "in preparation before lcd",
            "in preparation after lcd",
            "start speak error",
            "speak error"
        )

    }

}
