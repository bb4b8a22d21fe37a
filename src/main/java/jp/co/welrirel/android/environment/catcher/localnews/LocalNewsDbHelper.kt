/*
 * Creates and versions the SQLite file behind the local-news provider. It holds a content table of
 * news rows and an update_status table of per-prefecture last-update times. The table names are
 * shared with LocalNewsProvider, and the content columns must match that provider's column list.
 */
package jp.co.welrirel.android.environment.catcher.localnews

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class LocalNewsDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "LocalNews.db"
        private const val DATABASE_VERSION = 5
        /**
         * Public so the provider can map its URI codes to these tables.
         */
        const val TABLE_NAME_CONTENT = "content"
        const val TABLE_NAME_UPDATE_STATUS = "update_status"
    }

    /**
     * Both statements use null-safe calls, so a null database creates nothing.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // ローカルニュースデータ登録用テーブル
        db?.execSQL(
            "CREATE TABLE $TABLE_NAME_CONTENT (_id INTEGER PRIMARY KEY, " +
                "_index INTEGER, " +
                "title TEXT, " +
                "title_tts TEXT, " +
                "date INTEGER, " +
                "credit_name TEXT, " +
                "url TEXT, " +
                "pref TEXT, " +
                "pref_code TEXT, " +
                "lat REAL, " +
                "lng REAL, " +
                "level TEXT, " +
                "site TEXT, " +
                "preword1 TEXT, " +
                "preword2 TEXT, " +
                "preword1_tts TEXT, " +
                "preword2_tts TEXT, " +
                "class TEXT, " +
                "category TEXT, " +
                "read_flg INTEGER " +
                ")"
        )

        // 更新状況参照用テーブル（都道府県別の更新時刻）
        db?.execSQL(
            "CREATE TABLE $TABLE_NAME_UPDATE_STATUS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pref_code TEXT," +
                "last_update_timestamp INTEGER " +
                ")"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Any version change discards every stored row in both tables, and onCreate then rebuilds
        // them empty.
        db?.execSQL("DROP TABLE ${TABLE_NAME_CONTENT}")
        db?.execSQL("DROP TABLE ${TABLE_NAME_UPDATE_STATUS}")
        onCreate(db)
    }
}
