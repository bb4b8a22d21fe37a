/*
 * Keeps an error log in error_history.db behind a content provider that ignores the URI and routes
 * every call to the error_history table. A trigger trims the table to its newest rows on each
 * insert. None of these methods sends change notifications, so observers of the URI are not told
 * of writes.
 */
package jp.co.welrirel.android.environment.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ErrorHistoryProvider extends ContentProvider {

    public static class ErrorHistoryDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Private, yet the enclosing provider can still call it because this is a nested class.
         */
        private ErrorHistoryDatabaseHelper(Context context) {
            super(context, "error_history.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns declared as string get NUMERIC affinity in SQLite, so text that looks like a
            // number may be stored as a number.
            db.execSQL("create table "
                    + "error_history" + " ("
                    + "_id"
                    + " integer primary key autoincrement,"
                    + "time" + " integer,"
                    + "type" + " string,"
                    + "reason" + " string,"
                    + "trigger" + " string,"
                    + "notice" + " string)");
            
            // Keeps only the newest 100 rows
            db.execSQL("CREATE TRIGGER LIMIT_TABLE_SIZE "
                    + "AFTER INSERT "
                    + "ON error_history "
                    + "BEGIN DELETE  "
                    + "FROM error_history "
                    + "WHERE _id NOT IN  "
                    + "(SELECT _id FROM error_history ORDER BY _id DESC LIMIT 100 ); "
                    + "END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private ErrorHistoryDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.delete("error_history", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.errorhistory";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Each insert fires LIMIT_TABLE_SIZE. With ids 1 to 101, the trigger deletes id 1 and
        // leaves 2 to 101. REPLACE only matters if values carry an existing _id, in which case
        // that row is replaced.
        long id = db.insertWithOnConflict("error_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (0 < id) {
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ErrorHistoryDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return db.query("error_history", projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // REPLACE applies to _id, the only unique column, so changing a row's _id to one already
        // in use deletes the row that held it.
        return db.updateWithOnConflict("error_history", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
