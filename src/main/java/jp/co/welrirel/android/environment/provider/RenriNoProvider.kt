/*
 * Exposes the "stay" table of the RenriNoDbHelper database through a ContentProvider. Every
 * operation goes to that table whatever the uri is, and getType always reports one directory MIME
 * type. The helper is created in onCreate, which the platform calls before any other method here.
 */
package jp.co.welrirel.android.environment.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.renrino.RenriNoDbHelper

class RenriNoProvider : ContentProvider() {
    /**
     * 滞在場所コンテントプロバイダ
     *
     */
    private lateinit var dbHelper: RenriNoDbHelper
    override fun onCreate(): Boolean {
        dbHelper = RenriNoDbHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        // Group-by and having are not supported; projection, selection and sort order go straight
        // to SQLite.
        val db: SQLiteDatabase = dbHelper.getReadableDatabase()
        return db.query(
            "stay",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )
    }

    override fun getType(uri: Uri): String? {
        return "vnd.android.cursor.dir/vnd.emopar.stay_visit"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db: SQLiteDatabase = dbHelper.getWritableDatabase()
        // SQLiteDatabase.insert returns -1 on failure, which is raised as SQLException; on success
        // a row id of 12 gives the request uri with /12 appended.
        val rowId: Long = db.insert("stay", null, values)
        if (rowId <= 0) {
            throw SQLException("Failed to insert " + uri + " " + values)
        }
        return Uri.withAppendedPath(uri, rowId.toString())
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db: SQLiteDatabase = dbHelper.getWritableDatabase()
        // Returns the number of deleted rows; a null selection deletes every row of the table.
        return db.delete("stay", selection, selectionArgs)
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val db: SQLiteDatabase = dbHelper.getWritableDatabase()
        // Returns the number of rows changed.
        return db.update("stay", values, selection, selectionArgs)
    }
}
