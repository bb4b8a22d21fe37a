/*
 * Serves the blacklist table through a ContentProvider, passing projection, selection, arguments
 * and sort order straight to SQLiteDatabase. Each operation looks up its URI in uriMatcher to get
 * a code, then looks up that code in tableNames to get the table name. Unmatched URIs give null
 * from query and insert and -1 from delete and update. dbHelper is set in onCreate, which must run
 * before any operation.
 */
package jp.co.welrirel.android.environment.catcher.blacklist

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

class ScrapingContentsBlacklistProvider : ContentProvider() {

    companion object {
        private const val TABLE_BLACKLIST = 1

        /**
         * tableNames drives both URI registration and lookup, and each path segment equals its
         * table name, so the segment blacklist matches code 1.
         */
        private val tableNames: Map<Int, String> = mapOf(
                TABLE_BLACKLIST to "blacklist")
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            tableNames.forEach {
                addURI("jp.co.welrirel.android.emopar.provider.scrapingcontents", it.value, it.key)
            }
        }
    }

    private lateinit var dbHelper : BlacklistDatabaseHelper

    override fun onCreate(): Boolean {
        dbHelper = BlacklistDatabaseHelper(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val match = uriMatcher.match(uri)
        // An unmatched URI gives UriMatcher.NO_MATCH, which is -1; that is not a key here, so the
        // lookup yields null.
        val tableName = tableNames.get(match) ?:return null
        return dbHelper.readableDatabase.query(
                tableName, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? {
        // Every URI, matched or not, gets the same directory MIME type.
        return "vnd.android.cursor.dir/vnd.emopar.scraping_contents_blacklist"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val match = uriMatcher.match(uri)
        val tableName = tableNames.get(match)?: return null
        val id = dbHelper.writableDatabase.insert(tableName, null, values)
        // SQLiteDatabase.insert returns -1 on failure. On success, the new row id is appended to
        // the caller's URI, so id 5 turns path blacklist into blacklist/5.
        if (id > 0) {
            return Uri.withAppendedPath(uri, id.toString())
        }
        // A failed insert on a matched URI throws instead of returning null, so callers can tell a
        // failed insert from an unknown URI.
        throw SQLException("Failed to insert $uri $values")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = uriMatcher.match(uri)
        // -1 marks an unknown URI, which is different from 0, meaning no rows matched.
        val tableName = tableNames.get(match)?: return -1
        return dbHelper.writableDatabase.delete(tableName, selection, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = uriMatcher.match(uri)
        val tableName = tableNames.get(match)?: return -1
        return dbHelper.writableDatabase.update(tableName, values, selection, selectionArgs)
    }
}
