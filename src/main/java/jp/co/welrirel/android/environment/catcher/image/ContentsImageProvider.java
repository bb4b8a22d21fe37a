/*
 * Serves one SQLite table of image records through a content provider. The "image" path maps to
 * that table for query, insert, delete and update, and the "rollback" path lets insert end an open
 * transaction; any other URI raises SQLException. The helper creates the table on first open and
 * drops and recreates it on any version change, which discards every stored row.
 */
package jp.co.welrirel.android.environment.catcher.image;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContentsImageProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private static final int IMAGES = 1;

    private static final int ROLLBACK = 4;

    static {
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.contents", "image", IMAGES);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.contents", "rollback", ROLLBACK);
    }

    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Version 1, so onUpgrade runs only after this number is raised.
            super(context, "contentsimage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is the primary key, so inserting an existing ID fails and insert then throws.
            db.execSQL("CREATE TABLE image (ID TEXT PRIMARY KEY,CATEGORY TEXT NOT NULL,FILE_NAME TEXT NOT NULL,TIME_LIMIT INTEGER NOT NULL );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // アップグレード時は古いDBはドロップして新しく作る
            db.execSQL("drop table image;");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case IMAGES:
            sqlBuilder.setTables("image");
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor ret = sqlBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, rollback included.
        return "vnd.android.cursor.dir/vnd.emopar.contents.image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID;
        switch (uriMatcher.match(uri)) {
        case IMAGES:
            rowID = db.insert("image", null, values);
            // SQLiteDatabase.insert returns -1 on failure, so only a real row reaches the notify
            // step; its row id is appended to the URI.
            if (rowID > 0) {
                Uri returnedUri = Uri.withAppendedPath(uri,
                        String.valueOf(rowID));
                getContext().getContentResolver().notifyChange(
                        returnedUri, null);
                return returnedUri;
            }
            break;
        case ROLLBACK:
            // Ending a transaction that was never marked successful rolls it back. When no
            // transaction is open, this path just returns null.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            return null;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
        // Reached only when the insert into the image table fails.
        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case IMAGES:
            count = dbHelper.getWritableDatabase().delete("image", selection,
                    selectionArgs);
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case IMAGES:
            count = dbHelper.getWritableDatabase().update("image", values, selection,
                    selectionArgs);
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
        // As in delete, the notice is sent even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
