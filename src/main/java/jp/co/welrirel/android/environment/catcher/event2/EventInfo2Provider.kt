/*
 * Exposes the event database through a content provider, mapping each URI path to one table.
 * query, insert, delete and update resolve the table through uriMatcher and tableNames, then call
 * the helper's database. bulkInsert always writes to the content table, using multi-row statements
 * inside one transaction. The helper is created in onCreate and opens the database when it is
 * first accessed.
 */
package jp.co.welrirel.android.environment.catcher.event2

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

class EventInfo2Provider : ContentProvider() {

    private lateinit var dbHelper: EventInfo2DbHelper

    override fun onCreate(): Boolean {
        dbHelper = EventInfo2DbHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?
        , selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // An unknown URI matches as NO_MATCH, which is not a key in tableNames, so query returns
        // null without touching the database.
        val match = uriMatcher.match(uri)
        val tableName = tableNames[match] ?: return null
        return dbHelper.readableDatabase.query(
            tableName, projection, selection,
            selectionArgs, null, null, sortOrder
        )
    }

    /**
     * Every URI reports the same directory MIME type.
     */
    override fun getType(uri: Uri): String? {
        return TYPE_EVENT_INFO
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val match = uriMatcher.match(uri)
        val tableName = tableNames[match] ?: return null
        // SQLiteDatabase.insert returns -1 on error, so a non-positive id becomes an SQLException.
        // On success, observers of uri are notified and the new row id is appended to uri.
        val rowId =  dbHelper.writableDatabase.insert(tableName, null, values)
        if (rowId <= 0) {
            throw SQLException("Failed to insert $uri $values")
        }
        context?.contentResolver?.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, rowId.toString())
    }

    /**
     * The uri is not matched; rows always go to the content table. Only keys in contentColumns are
     * written, each bound as a string, with an empty string for a missing key.
     */
    override fun bulkInsert(uri: Uri, valuesList: Array<out ContentValues>): Int {
        dbHelper.writableDatabase.let { db ->
            db.let {
                it.beginTransaction()
                try {
                    val insertHead = buildString {
                        append("INSERT INTO ")
                        append("$TABLE_CONTENTS ")
                        append(
                            contentColumns.joinToString(
                                separator = ",",
                                prefix = "(",
                                postfix = ")"
                            )
                        )
                        append(" VALUES ")
                    }
                    // There is one placeholder group per row, so a full chunk of 10 rows with the
                    // 27 columns binds 270 arguments. Example: 25 rows form groups 0, 1 and 2,
                    // holding 10, 10 and 5 rows, so three statements run.
                    val insertValues =
                        contentColumns.map { "?" }.joinToString(separator = ",", prefix = "(", postfix = ")")
                    // Insert the rows in chunks of 10 per statement
                    valuesList.withIndex().groupBy { it.index / 10 }.map {
                        it.value.map { it.value }
                    }.forEach { items ->
                        val sql = insertHead + " " + items.map { insertValues }.joinToString(separator = ", ")
                        val values = items.flatMap { itemValues ->
                            contentColumns.map { column ->
                                itemValues[column]?.toString() ?: ""
                            }
                        }.toTypedArray()
                        it.execSQL(sql, values)
                    }
                    // Reached only when every chunk succeeded. If execSQL throws, endTransaction
                    // rolls back all chunks, so the returned size is reached only after every row
                    // was written.
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
            }
        }
        return valuesList.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val match = uriMatcher.match(uri)
        // An unknown URI returns -1 rather than a row count; update does the same.
        val tableName = tableNames[match] ?: return -1
        return dbHelper.writableDatabase.delete(tableName, selection, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val match = uriMatcher.match(uri)
        val tableName = tableNames[match] ?: return -1
        return dbHelper.writableDatabase.update(tableName, values, selection, selectionArgs)
    }

    companion object {

        internal const val TABLE_CONTENTS = "content"
        private const val TABLE_VISIT = "visit"
        private const val TABLE_MEMO = "memo"
        const val TABLE_UPDATE_STATUS = "update_status"

        private const val PROVIDER_AUTHORITY = "jp.co.welrirel.android.emopar.provider.eventinfo2"

        private const val TYPE_EVENT_INFO =
            "vnd.android.cursor.dir/vnd.emopar.event_info_2"

        /**
         * The match codes are the keys that query and the write methods use to pick a table, and
         * the table names also serve as the URI paths.
         */
        private val tableNames: Map<Int, String> = mapOf(
            1 to TABLE_CONTENTS,
            2 to TABLE_UPDATE_STATUS,
            3 to TABLE_VISIT,
            4 to TABLE_MEMO
        )

        /**
         * Registers one path per table under the authority; for example, a URI whose path is visit
         * matches 3.
         */
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            tableNames.forEach { (match, tableName) ->
                addURI(PROVIDER_AUTHORITY, tableName, match)
            }
        }

        /**
         * This order fixes both the INSERT column list and the order of bound values in
         * bulkInsert. _id is left out, so SQLite assigns it.
         */
        private val contentColumns =
            arrayOf(
                "_index",
                "address",
                "date",
                "desc",
                "name",
                "read_name",
                "genre",
                "preword_genre",
                "read_genre",
                "latitude",
                "longitude",
                "image_url",
                "provider",
                "schema",
                "url",
                "period_end",
                "period_start",
                "place",
                "preword_place",
                "city_code",
                "city_name",
                "city_read_name",
                "town_name",
                "town_read_name",
                "duplicate",
                "expire",
                "embedding"
            )
    }
}
