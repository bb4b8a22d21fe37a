/*
 * Creates and versions the SQLite file Gourmet.db. It holds three data tables, for gourmet places,
 * feature articles and local specialties, and each has a status table with a last update timestamp
 * and an expiry. The place and local status tables are keyed by prefecture code, while the feature
 * status table has no prefecture column. There is no migration: an upgrade drops tables and
 * rebuilds them through onCreate, so cached rows are lost and must be downloaded again. Column
 * names here must match the column lists that GourmetProvider uses for bulk inserts.
 */
package jp.co.welrirel.android.environment.catcher.gourmet

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class GourmetDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        // データベースバージョン
        private const val DATABASE_VERSION = 7

        // データベース名
        private const val DATABASE_NAME = "Gourmet.db"
    }

    override fun onCreate(database: SQLiteDatabase?) {
        // テーブルの作成
        database?.execSQL("CREATE TABLE gourmet ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_index INTEGER, "
                + "name TEXT, "
                + "read_name TEXT, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "url TEXT, "
                + "provider TEXT, "
                + "city_code TEXT, "
                + "access TEXT, "
                + "address TEXT, "
                + "genre TEXT, "
                + "desc TEXT, "
                + "price TEXT, "
                + "rank_rate REAL, "
                + "review_num INTEGER, "
                + "review_date INTEGER, "
                + "updated_at INTEGER,"
                + "schema TEXT, "
                + "kind TEXT "
                +")")
        database?.execSQL("CREATE TABLE gourmet_feature ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_index INTEGER, "
                + "url TEXT, "
                + "date TEXT, "
                + "detail TEXT, "
                + "pref TEXT, "
                + "title TEXT "
                + ")")
        database?.execSQL("CREATE TABLE gourmet_local ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_index INTEGER, "
                + "name TEXT, "
                + "read_name TEXT, "
                + "rank INTEGER, "
                + "detail_url TEXT, "
                + "overview TEXT, "
                + "detail TEXT, "
                + "pref TEXT, "
                + "area TEXT, "
                + "place TEXT, "
                + "url TEXT, "
                + "season TEXT, "
                + "genre TEXT, "
                + "registerer TEXT, "
                + "remark TEXT, "
                + "provider TEXT "
                + ")")
        database?.execSQL("CREATE TABLE gourmet_update_status ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "prefCode TEXT,"
                + "last_update_timestamp INTEGER,"
                + "expire INTEGER "
                + ")")
        database?.execSQL("CREATE TABLE gourmet_feature_update_status ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "last_update_timestamp INTEGER,"
                + "expire INTEGER "
                + ")")
        database?.execSQL("CREATE TABLE gourmet_local_update_status ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "prefCode TEXT,"
                + "last_update_timestamp INTEGER,"
                + "expire INTEGER "
                + ")")
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Which tables are dropped depends on oldVersion. The gourmet tables are always dropped,
        // the feature tables when oldVersion is 2 or more, and the local tables when it is 3 or
        // more. For example, an upgrade from 2 to 7 drops the gourmet and feature tables but not
        // the local ones, and onCreate then creates all six.
        database?.execSQL("DROP TABLE gourmet")
        database?.execSQL("DROP TABLE IF EXISTS gourmet_update_status")

        if (oldVersion >= 2) {
            database?.execSQL("DROP TABLE gourmet_feature")
            database?.execSQL("DROP TABLE IF EXISTS gourmet_feature_update_status")
        }
        if (oldVersion >= 3) {
            database?.execSQL("DROP TABLE gourmet_local")
            database?.execSQL("DROP TABLE IF EXISTS gourmet_local_update_status")
        }

        // テーブルの再作成
        onCreate(database)
    }
}
