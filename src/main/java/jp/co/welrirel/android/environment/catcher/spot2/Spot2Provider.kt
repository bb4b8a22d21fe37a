/*
 * Exposes the spot, update_status and visit tables of SpotDatabaseHelper through a
 * ContentProvider. uriMatcher turns a URI path into a match code, and tableNames turns that code
 * into a table name. For an unmatched URI, query and insert return null, while update and delete
 * return -1. bulkInsert ignores its URI and always writes to the spot table, in batched statements
 * inside one transaction. getType returns the same type string for every URI.
 */
package jp.co.welrirel.android.environment.catcher.spot2

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

/**
 * 派生スポットContentProvider
 */
class Spot2Provider : ContentProvider() {

    /** データベースヘルパ */
    private lateinit var dbHelper: SpotDatabaseHelper

    /**
     * @see ContentProvider#onCreate
     */
    override fun onCreate(): Boolean {
        // Throws if the provider has no context at creation.
        dbHelper = SpotDatabaseHelper(context!!)
        return true
    }

    /**
     * @see ContentProvider#query
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // An unknown path matches as UriMatcher.NO_MATCH, which has no entry in tableNames, so let
        // is skipped and null is returned.
        return tableNames[uriMatcher.match(uri)]?.let {
            dbHelper.readableDatabase.query(it, projection, selection, selectionArgs, null, null, sortOrder)
        }
    }

    /**
     * @see ContentProvider#getType
     */
    override fun getType(uri: Uri): String {
        return "vnd.android.cursor.dir/vnd.emopar.spot_info_2"
    }

    /**
     * @see ContentProvider#insert
     */
    override fun insert(uri: Uri, cv: ContentValues?): Uri? {
        return tableNames[uriMatcher.match(uri)]?.let {
            val rowId = dbHelper.writableDatabase.insert(it, null, cv)
            // SQLiteDatabase.insert returns -1 on failure, which lands in the exception branch.
            if (rowId > 0) {
                context?.contentResolver?.notifyChange(uri, null)
                // For example, row 42 inserted via .../spot gives .../spot/42.
                Uri.withAppendedPath(uri, rowId.toString())
            } else {
                throw SQLException("Failed to insert $uri $cv")
            }
        }
    }

    /**
     * For example, 25 values form three statements of 10, 10 and 5 rows, each binding rows × 16
     * arguments. An exception in any batch skips setTransactionSuccessful, so endTransaction rolls
     * back all batches. Unlike insert, no change notification is sent. An empty array commits
     * nothing and returns 0.
     */
    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        // 可変長INSERT文を組み立てる（10件ずつまとめて INSERT する）
        dbHelper.writableDatabase.let { db ->
            db.beginTransaction()
            try {
                val inserting = "INSERT INTO spot " + COLUMN_NAMES.joinToString(",", "(", ")") + " VALUES " // INSERT INTO spot (_index,name,..) VALUES の部分
                val rowPlaceholder = Array(COLUMN_NAMES.size) { "?" }.joinToString(",", "(", ")")
                // Dividing the index by 10 puts indices 0–9 under key 0, 10–19 under key 1, and so
                // on. groupBy keeps insertion order, so rows stay in input order.
                val valuesGroupList = values.withIndex().groupBy { it.index / 10 }.entries.map { v -> v.value.map { it.value } }
                for (valuesGroup in valuesGroupList) {
                    val s = inserting + " " + Array(valuesGroup.size) { rowPlaceholder }.joinToString(", ")
                    // Arguments are laid out row by row in COLUMN_NAMES order to match the
                    // placeholders. A missing key binds "", and every value is bound as a string.
                    val args = valuesGroup.flatMap { contentValue -> COLUMN_NAMES.map { key -> contentValue.get(key)?.toString() ?: "" } }
                    db.execSQL(s, args.toTypedArray())
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return values.size
    }

    /**
     * @see ContentProvider#update
     */
    override fun update(uri: Uri, cv: ContentValues?, where: String?, args: Array<out String>?): Int {
        // Returns the number of rows changed, or -1 when the URI matches no table.
        return tableNames[uriMatcher.match(uri)]?.let {
            dbHelper.writableDatabase.update(it, cv, where, args)
        } ?: -1
    }

    /**
     * @see ContentProvider#delete
     */
    override fun delete(uri: Uri, where: String?, args: Array<out String>?): Int {
        return tableNames[uriMatcher.match(uri)]?.let {
            dbHelper.writableDatabase.delete(it, where, args)
        } ?: -1
    }

    /**
     * The match codes double as keys of tableNames. COLUMN_NAMES must name the spot table's
     * columns except _id, because bulkInsert writes them into SQL directly.
     */
    companion object {

        // テーブルマッチ用ID
        /** spotテーブル */
        const val SPOT_TABLE = 1
        /** spot更新情報テーブル */
        const val SPOT_UPDATE_STATUS_TABLE = 2
        /** 足あとテーブル */
        const val VISIT_TABLE = 3

        /** テーブル名テーブル */
        private val tableNames = mapOf(
            SPOT_TABLE to "spot",
            SPOT_UPDATE_STATUS_TABLE to "update_status",
            VISIT_TABLE to "visit"
        )

        /** spotテーブルカラム名 */
        @Suppress("SpellCheckingInspection")
        private val COLUMN_NAMES: Array<String> = arrayOf(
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
            "updated_at",
            "schema",
            "kind",
            "embedding",
        )

        /** ContentProvider URIマッチャー */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).also {
            // Registers only the bare table path. For example, .../provider.spot2/visit matches
            // code 3, but a URI with a row id appended, like the one insert returns, matches
            // nothing.
            for (type in tableNames) {
                it.addURI("jp.co.welrirel.android.emopar.provider.spot2", type.value, type.key)
            }
        }
    }
}
