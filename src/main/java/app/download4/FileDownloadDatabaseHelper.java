/*
 * Stores one integer version per file id in an SQLite table and offers read, insert and upsert on
 * it. Each method opens the database, runs one statement and closes the database again, and all
 * three are synchronized on the helper.
 */
package app.download4;

import app.util.DebugLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileDownloadDatabaseHelper extends SQLiteOpenHelper {
    public FileDownloadDatabaseHelper(Context context) {
        super(context, "filedownload.db", null, 1);
    }

    /**
     * Returns false for a null id or when the insert fails, for example because the id already
     * exists as the primary key.
     */
    synchronized boolean insert(String fileId, int version) {
        if (fileId == null) {
            return false;
        }

        DebugLog.debugLog("FileDownloadDatabaseHelper", "insert:" + fileId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("file_id", fileId);
        values.put("file_version", version);

        long res = db.insert("file_download", null, values);

        db.close();

        return res != -1;
    }

    /**
     * Returns the version from the first matching row, or -1 when the id has no row, so callers
     * see -1 for any type never recorded.
     */
    synchronized int getVersion(String fileId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("file_download", new String[]{
                        "file_version"
                },
                "file_id = ?", new String[]{
                        fileId
                }, null, null,
                null, null);

        // exit when there is no result
        if (cursor == null)
            return -1;

        int result = -1;

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Acts as an upsert: it updates the row first and inserts one only when no row matched, so the
     * result is true when either step wrote a row.
     */
    public synchronized boolean update(String fileId, int version) {
        if (fileId == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_version", version);

        int res = db.update("file_download", values, "file_id = ?",
                new String[]{
                        fileId
                });

        db.close();

        return res != 0 || insert(fileId, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.debugLog("FileDownloadDatabaseHelper", "DB Created");
        db.execSQL("CREATE TABLE file_download (" + "file_id TEXT PRIMARY KEY," +
                "file_version INTEGER NOT NULL );");
    }

    /**
     * Dropping the table discards every stored version, after which getVersion returns -1 for all
     * ids.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.logError("FileDownloadDatabaseHelper", "DB Upgrade");
        db.execSQL("DROP TABLE IF EXISTS file_download");
        onCreate(db);
    }
}
