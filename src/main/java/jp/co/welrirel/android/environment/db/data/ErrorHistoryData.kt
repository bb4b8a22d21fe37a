/*
 * Describes one error history row and the content provider contract for its table: the authority,
 * the table name, the content URI built from them, the column names and the directory MIME type.
 */
package jp.co.welrirel.android.environment.db.data

import android.net.Uri
import android.provider.BaseColumns

class ErrorHistoryData(
    val id: Int,
    val timestamp: Long,
    val type: String,
    val reason: String,
    val trigger: String?,
    val notice: String?
) {

    companion object {
        // Authority
        const val AUTHORITY = "jp.co.welrirel.android.emopar.provider.errorhistory"

        // Table
        const val TABLE_NAME = "error_history"

        // URI
        val URI: Uri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

        // Column
        const val COLUMN_ID = BaseColumns._ID
        /**
         * The timestamp property is stored under this column name, not under "timestamp".
         */
        const val COLUMN_TIME = "time"
        const val COLUMN_TYPE = "type"
        const val COLUMN_REASON = "reason"
        const val COLUMN_TRIGGER = "trigger"
        const val COLUMN_NOTICE = "notice"

        // MIME
        const val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.errorhistory"
    }
}
