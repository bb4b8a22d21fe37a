/*
 * Stores key/value pairs in one table of cocoromembers.db and exposes it as a content provider.
 * The URI is never inspected: every call goes to cocoromembers_info, and delete, insert and update
 * notify observers of whatever URI they were given. Insert and update resolve conflicts on the
 * unique key by replacing rows.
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

public class CocoroMembersProvider extends ContentProvider {

    public static class CocoroMembersDatabaseHelper extends SQLiteOpenHelper {

        public CocoroMembersDatabaseHelper(Context context) {
            super(context,
                    "cocoromembers.db",
                    null,
                    1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // key is NOT NULL UNIQUE, so each key holds at most one row. This is the constraint
            // the REPLACE conflict handling below acts on.
            db.execSQL("CREATE TABLE cocoromembers_info "
                            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "key TEXT NOT NULL UNIQUE, "
                            + "value TEXT"
                            + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private CocoroMembersDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "cocoromembers_info";
        int count = db.delete(tableName, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.cocoromembers";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "cocoromembers_info";

        // With CONFLICT_REPLACE, inserting an existing key deletes the old row and adds a new one,
        // so the call works as an upsert but the row id changes. For example, key a stored as _id
        // 1 and inserted again ends up as _id 2, because AUTOINCREMENT never reuses ids. A NULL
        // key breaks NOT NULL, which REPLACE cannot repair since the column has no default.
        long id = db.insertWithOnConflict(tableName, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id > 0) {
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(uri, String.valueOf(id)), null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new CocoroMembersDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String tableName = "cocoromembers_info";
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "cocoromembers_info";
        // If an update sets key to a value another row already holds, REPLACE deletes that other
        // row first. The returned count then covers only the updated rows, even though one more
        // row has disappeared.
        int count = db.updateWithOnConflict(tableName, values, selection, selectionArgs,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
