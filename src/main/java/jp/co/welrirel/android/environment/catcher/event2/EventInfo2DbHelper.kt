/*
 * Creates and migrates the SQLite database behind the event provider, with tables for content,
 * per-prefecture update status, visits and memos. The content and update status table names come
 * from EventInfo2Provider, so both classes refer to the same tables. Visits and memos are capped
 * by insert triggers. An upgrade either adds one column or rebuilds everything.
 */
package jp.co.welrirel.android.environment.catcher.event2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class EventInfo2DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {


    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            "CREATE TABLE $TABLE_CONTENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, _index INTEGER, address TEXT" +
                    ", date TEXT, desc TEXT, name TEXT, read_name TEXT, genre TEXT" +
                    ", preword_genre TEXT, read_genre TEXT, latitude REAL, longitude REAL" +
                    ", image_url TEXT, provider TEXT, schema TEXT, url TEXT" +
                    ", period_end INTEGER, period_start INTEGER, place TEXT, preword_place TEXT" +
                    ", city_code TEXT, city_name TEXT, city_read_name TEXT" +
                    ", " + "town_name TEXT, town_read_name TEXT, duplicate TEXT, expire INTEGER, embedding TEXT" +
                    " )"
        )
        db?.execSQL("CREATE TABLE $TABLE_UPDATE_STATUS (_id INTEGER PRIMARY KEY AUTOINCREMENT, prefCode TEXT,last_update_timestamp INTEGER)")
        db?.execSQL("CREATE TABLE $TABLE_VISIT (_id INTEGER PRIMARY KEY AUTOINCREMENT, _index INTEGER, name TEXT, visit_start INTEGER, visit_end INTEGER, embedding TEXT, insert_time INTEGER )")
        // After each insert, deletes every row older than the 300th newest, which keeps at most
        // 300 visits. With fewer than 300 rows the subquery yields NULL, the comparison is never
        // true, and nothing is deleted. With ids 1 to 301, the 300th newest is 2, so id 1 is
        // removed.
        db?.execSQL("CREATE TRIGGER STAY_LIMIT_TRIGGER AFTER INSERT ON $TABLE_VISIT BEGIN DELETE FROM $TABLE_VISIT WHERE _id <  (SELECT _id FROM $TABLE_VISIT ORDER BY _id DESC LIMIT 1 OFFSET 299); END")
        db?.execSQL("CREATE TABLE $TABLE_MEMO (_id INTEGER PRIMARY KEY AUTOINCREMENT, _index INTEGER, name TEXT, latitude REAL, longitude REAL, memo_day INTEGER)")
        // Applies the same 300-row cap to memos.
        db?.execSQL("CREATE TRIGGER MEMO_LIMIT_TRIGGER AFTER INSERT ON $TABLE_MEMO BEGIN DELETE FROM $TABLE_MEMO WHERE _id <  (SELECT _id FROM $TABLE_MEMO ORDER BY _id DESC LIMIT 1 OFFSET 299); END")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Only the step from version 8 keeps data, adding the insert_time column that onCreate
        // already includes. Any other upgrade drops all four tables and recreates them empty.
        if (oldVersion == 8 && newVersion >= 9) {
            db?.execSQL("ALTER TABLE $TABLE_VISIT ADD insert_time INTEGER")
        } else {
            db?.execSQL("DROP TABLE $TABLE_CONTENTS")
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_UPDATE_STATUS")
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_VISIT")
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_MEMO")
            onCreate(db)
        }
    }

    companion object {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; version 9 is
         * the schema that onCreate builds.
         */
        private const val DB_VERSION = 9
        const val DB_NAME = "EventInfo2.db"
        const val TABLE_CONTENTS = EventInfo2Provider.TABLE_CONTENTS
        const val TABLE_UPDATE_STATUS = EventInfo2Provider.TABLE_UPDATE_STATUS
        const val TABLE_VISIT = "visit"
        const val TABLE_MEMO = "memo"
    }
}
