/*
 * Content provider that serves the pedometer history table at PedometerHistory.URI. The shared
 * query, insert, update and delete logic comes from SqliteContentProvider. That logic reads the
 * table name, content URI and database handles from the overrides here. The schema holds the
 * columns PedometerCatcher writes: TIMESTAMP, STEP, STEPTIME and STEPDISTANCE.
 */
package jp.co.welrirel.android.environment.catcher.pedometer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;

import jp.co.welrirel.android.environment.db.contact.PedometerHistory;

public class PedometerHistoryProvider extends SqliteContentProvider {

    /**
     * Null until onCreate runs; both database getters dereference it.
     */
    private PedometerHistoryDbHelper dbHelper;

    private static class PedometerHistoryDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "pedometerhistory.db";
        private static final int DATABASE_VERSION = 1;

        public PedometerHistoryDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The id column is autoincrement, so inserts leave it out and each row gets a new key.
            db.execSQL("create table pedometerhistory (id integer primary key autoincrement,"
                    + "TIMESTAMP integer,"
                    + "STEP integer,"
                    + "STEPTIME integer,"
                    + "STEPDISTANCE real)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, discarding all stored
            // history.
            db.execSQL("drop table pedometerhistory;");
            onCreate(db);
        }

    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    public String getTableName() {
        return "pedometerhistory";
    }

    @Override
    public Uri getContentUri() {
        return PedometerHistory.URI;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI.
        return "vnd.android.cursor.dir/vnd.emopar.pedometerhistory";
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PedometerHistoryDbHelper(getContext());
        return true;
    }

}
