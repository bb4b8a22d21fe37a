/*
 * Content provider for the photopa_history SQLite table, built on SqliteContentProvider, which is
 * given the database handles, table name, MIME type and content URI. The nested helper creates the
 * table in photopa.db at schema version 5, with a unique timestamp and category pair and a trigger
 * that trims the history of each category.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import app.db.PhotoHistoryUris;
import app.renrino.SqliteContentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PhotopaProvider extends SqliteContentProvider {

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI.
        return "vnd.android.cursor.dir/vnd.emopar.photpahistory";
    }

    @Override
    public String getTableName() {
        return "photopa_history";
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public Uri getContentUri() {
        return PhotoHistoryUris.PHOTO_HISTORY_URI;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "photopa.db", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because of UNIQUE(timestamp, category), a second insert of the same pair conflicts.
            // Example for the trigger below: with rows 3, 7 and a new 9 for one category, the
            // subquery yields 7 and row 3 is deleted.
            db.execSQL("CREATE TABLE photopa_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,category TEXT, UNIQUE (timestamp,category))");
            // Keep only the two newest rows per category
            db.execSQL("CREATE TRIGGER PHOTOPA_HISTORY_LIMIT_TRIGGER AFTER INSERT ON photopa_history BEGIN DELETE  FROM photopa_history WHERE category = new.category and _id <  (SELECT _id FROM photopa_history WHERE category = new.category ORDER BY _id DESC LIMIT 1 OFFSET 1); END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every upgrade discards all history; dropping the table also drops its trigger before
            // onCreate rebuilds both.
            db.execSQL("drop table photopa_history;");
            onCreate(db);
        }
    }
}
