/*
 * Creates the SQLite file that backs the blacklist provider, with one table, blacklist, holding an
 * autoincrement _id plus text columns type and value.
 */
package jp.co.welrirel.android.environment.catcher.blacklist

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

internal class BlacklistDatabaseHelper(context: Context) : SQLiteOpenHelper(
        context,
        "ScrapingContentsBlacklist.db",
        null,
        1) {

    companion object {
        private const val SQL_CREATE_DATABASE = "CREATE TABLE blacklist (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type TEXT, " +
                "value TEXT )"
    }

    override fun onCreate(database: SQLiteDatabase?) {
        if (database != null) {
            database.execSQL(SQL_CREATE_DATABASE)
        }
    }

    /**
     * Upgrades keep no data: raising the version from 1 drops the table and recreates it empty, so
     * every stored blacklist row is lost.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (database != null) {
            database.execSQL("DROP TABLE blacklist")
        }
        onCreate(database)
    }

}
