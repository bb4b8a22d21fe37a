/*
 * Exposes the local-news SQLite tables through a ContentProvider. A URI whose path is a table name
 * maps to a code, and that code maps to content or update_status. Unmatched URIs get null from
 * insert and query and -1 from delete and update. bulkInsert writes batches into content inside
 * one transaction, and only single inserts notify observers of a change.
 */
package jp.co.welrirel.android.environment.catcher.localnews

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

internal class LocalNewsProvider : ContentProvider() {

    companion object {
        /**
         * データベースの各テーブル名
         */
        private val tableNames: Map<Int, String> = mapOf(1 to LocalNewsDbHelper.TABLE_NAME_CONTENT, 2 to LocalNewsDbHelper.TABLE_NAME_UPDATE_STATUS)

        /**
         * Codes 1 and 2 come from tableNames, so adding a table there also registers its path.
         */
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).also { u ->
            tableNames.forEach { (codeId, tableName) ->
                u.addURI("jp.co.welrirel.android.emopar.provider.localnews", tableName, codeId)
            }
        }

        /**
         * This order sets both the INSERT column list and the order of bound args. It has 19
         * names, matching the content table apart from _id.
         */
        private val contentColumns: Array<String> = arrayOf(
            "_index",
            "title",
            "title_tts",
            "date",
            "credit_name",
            "url",
            "pref",
            "pref_code",
            "lat",
            "lng",
            "level",
            "site",
            "preword1",
            "preword2",
            "preword1_tts",
            "preword2_tts",
            "class",
            "category",
            "read_flg"
        )
    }

    private lateinit var dbHelper: LocalNewsDbHelper

    override fun onCreate(): Boolean {
        // The helper only opens the database lazily, on the first readableDatabase or
        // writableDatabase call.
        dbHelper = LocalNewsDbHelper(checkNotNull(context))
        return true
    }

    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        // The shared database stays open once the batch ends.
        val inserted = dbHelper.writableDatabase.let { db ->
            db.beginTransaction()
            try {
                // The uri is not matched here, so rows always go to content.
                val sql = "INSERT INTO content ${contentColumns.joinToString(",","(", ")")} VALUES "
                val placeholders = Array(contentColumns.size) { "?"}.joinToString (",","(", ")")
                // 10件ずつに分割して登録
                val placeholderValuesList = values.withIndex().groupBy{ it.index / 10 }.values.map { it.map { v -> v.value } }
                placeholderValuesList.forEach { placeholderValues ->
                    val bulkInsert = "$sql ${Array(placeholderValues.size) { placeholders }.joinToString(", ")}"
                    // Every value is bound through toString, and a key missing from a
                    // ContentValues binds as a string rather than SQL NULL.
                    val args = placeholderValues.flatMap { p -> contentColumns.map {c -> p[c]?.toString() ?: "" }}
                    db.execSQL(bulkInsert, args.toTypedArray())
                }
                // Reached only when every batch succeeded. An exception skips it, so
                // endTransaction rolls back all batches.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Returns the input count, not a count read back from the database.
            values.size
        }
        return inserted
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return -1
        return dbHelper.writableDatabase.delete(tableName, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String {
        // The same dir type is returned for every uri, matched or not.
        return "vnd.android.cursor.dir/vnd.emopar.localnews"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return null
        val insert = dbHelper.writableDatabase.insert(tableName, null, values)
            .takeIf { i -> i > 0 } ?: throw SQLException("Failed to insert $uri $values")
        // Only this path notifies; bulkInsert, update and delete send no change notification.
        context?.contentResolver?.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, insert.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return null
        return dbHelper.readableDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return -1
        return dbHelper.writableDatabase.update(tableName, values, selection, selectionArgs)
    }
}
