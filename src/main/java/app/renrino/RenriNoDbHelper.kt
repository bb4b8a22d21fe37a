/*
 * Opens a SQLite database whose stay table records coordinates with start and end times. A trigger
 * caps the table's size.
 */
package app.renrino

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RenriNoDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE stay (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, start_time INTEGER, end_time INTEGER )")
        // keeps only the newest 100 rows
        db?.execSQL("CREATE TRIGGER STAY_LIMIT_TRIGGER AFTER INSERT ON stay BEGIN DELETE FROM stay WHERE _id <  (SELECT _id FROM stay ORDER BY _id DESC LIMIT 1 OFFSET 99); END")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Any version change drops all stored stays. Dropping the table also drops its trigger, so
        // onCreate can create both again.
        db?.execSQL("DROP TABLE stay")
        onCreate(db)
    }

    companion object {
        private const val DB_VERSION = 1
        const val DB_NAME = "RenriNo.db"
    }
}
