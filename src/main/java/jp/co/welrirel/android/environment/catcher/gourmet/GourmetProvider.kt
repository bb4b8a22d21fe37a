/*
 * Exposes the gourmet SQLite tables through a ContentProvider whose URI path names the table.
 * Every operation maps the URI through uriMatcher and tableNames to a table name. An unmatched URI
 * gives -1 for counts and null for insert and query, while insert throws when SQLite rejects the
 * row. bulkInsert writes only the columns listed per table in tableColumns, so it accepts the
 * three data tables but not the update-status tables.
 */
package jp.co.welrirel.android.environment.catcher.gourmet

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

class GourmetProvider : ContentProvider() {
    companion object {
        /**
         * The numbers 1 to 6 serve both as UriMatcher codes and as keys back to the table names. A
         * new table therefore needs an entry here and, for bulk inserts, a column list below.
         */
        private val tableNames = mapOf(
            1 to "gourmet",
            2 to "gourmet_update_status",
            3 to "gourmet_feature",
            4 to "gourmet_feature_update_status",
            5 to "gourmet_local",
            6 to "gourmet_local_update_status",
        )

        /**
         * Each table name is registered as a path under the provider authority; a URI whose path
         * is gourmet_local matches code 5.
         */
        private val uriMatcher: UriMatcher = with(UriMatcher(UriMatcher.NO_MATCH)) {
            tableNames.forEach { (n, v) ->
                addURI("jp.co.welrirel.android.emopar.provider.gourmet", v, n)
            }
            this
        }

        /**
         * Order matters: bulkInsert reads each ContentValues in this order and binds the values to
         * placeholders in the same order. _id is left to autoincrement.
         */
        private val gourmetColumns = arrayOf(
                "_index",
                "name",
                "read_name",
                "latitude",
                "longitude",
                "url",
                "provider",
                "city_code",
                "access",
                "address",
                "genre",
                "desc",
                "price",
                "rank_rate",
                "review_num",
                "review_date",
                "updated_at",
                "schema",
                "kind"
        )

        private val featureColumns = arrayOf(
                "_index",
                "url",
                "date",
                "detail",
                "pref",
                "title"
        )

        private val localColumns = arrayOf(
                "_index",
                "name",
                "read_name",
                "rank",
                "detail_url",
                "overview",
                "detail",
                "pref",
                "area",
                "place",
                "url",
                "season",
                "genre",
                "registerer",
                "remark",
                "provider"
        )

        private val tableColumns = mapOf(
                "gourmet" to gourmetColumns,
                "gourmet_feature" to featureColumns,
                "gourmet_local" to localColumns
        )
    }

    private lateinit var dbHelper: GourmetDatabaseHelper

    /**
     * Returns -1 for an unmatched URI or for a table without a column list. Otherwise it returns
     * values.size, and an empty array returns 0 without running an INSERT.
     */
    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return -1
        val columns = tableColumns[tableName] ?: return -1
        dbHelper.writableDatabase
            .let { database ->
                database.beginTransaction()
                try {
                    val sql = "INSERT INTO $tableName ${columns.joinToString(separator = ",", prefix = "(", postfix = ")")} VALUES "
                    // Builds one placeholder tuple per row; the six feature columns give
                    // (?,?,?,?,?,?).
                    val placeholder = Array(columns.size) { "?" }.joinToString(separator = ",", prefix = "(", postfix = ")")
                    // insert rows is 10
                    values.withIndex().groupBy { (index, _) -> (index / 10) }
                        .mapValues { it.value.map { a -> a.value } }
                        .values.forEach { group ->
                            val finalSql = "$sql ${Array(group.size) { placeholder }.joinToString(", ")}"
                            // A missing or null value is bound as an empty string, and every value
                            // is bound as text.
                            val data = group.flatMap { row ->
                                columns.map { row[it]?.toString() ?: "" }
                            }
                            database.execSQL(finalSql, data.toTypedArray())
                        }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        return values.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val tableName: String = tableNames[uriMatcher.match(uri)] ?: return -1
        // Unlike insert, delete does not notify observers; neither do update and bulkInsert.
        return dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? {
        // The same MIME type is returned for every URI, whether it matches or not.
        return "vnd.android.cursor.dir/vnd.emopar.gourmet_info_2"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val tableName = tableNames[uriMatcher.match(uri)] ?: return null
        val id = dbHelper.writableDatabase.insert(tableName, null, values)
        // SQLiteDatabase.insert returns -1 on failure, so observers are notified and the row URI
        // returned only for a positive row id.
        if (id > 0L) {
            context?.contentResolver?.notifyChange(uri, null)
            return Uri.withAppendedPath(uri, id.toString())
        }
        throw SQLException("Failed to insert $uri $values")
    }

    override fun onCreate(): Boolean {
        // Only the helper is created here, and the database file opens on the first readable or
        // writable access.
        dbHelper = GourmetDatabaseHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val tableName: String = tableNames[uriMatcher.match(uri)] ?: return null
        return dbHelper.readableDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val tableName: String = tableNames[uriMatcher.match(uri)] ?: return -1
        return dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs)
    }
}
