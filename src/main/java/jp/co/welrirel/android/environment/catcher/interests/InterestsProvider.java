/*
 * Stores interest words in a small SQLite table and serves them as a ContentProvider. delete,
 * insert and query first check the caller with SignatureWhitelist and throw SecurityException if
 * it fails, while update does nothing. insert has two modes. With INTERESTS_INDEX it writes a
 * fixed slot 1 to 4. Without it, the word is appended unless it is already stored, and once four
 * rows exist the oldest row by UPDATE_TIME is overwritten. dbHelper is created in onCreate and
 * every other method reads it.
 */
package jp.co.welrirel.android.environment.catcher.interests;

import app.device2.Logger2;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.co.welrirel.android.environment.db.contact.InterestsColumns;

public class InterestsProvider extends ContentProvider {
    private static final String TAG = "InterestsProvider";

    private DatabaseHelper dbHelper;

    /**
     * Opens interests.db at version 1; onUpgrade is empty, so raising the version would leave the
     * existing table as it is.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "interests.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID INTEGER PRIMARY KEY is SQLite's rowid alias: an insert without _ID gets a new
            // rowid, and an insert with an existing _ID fails.
            db.execSQL("CREATE TABLE INTERESTS(_ID INTEGER PRIMARY KEY, INTERESTS_WORD TEXT, UPDATE_TIME INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("INTERESTS", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        // Slot mode: the index becomes the row's _ID, so only 1 to 4 are accepted; 0, 5 or a
        // negative value returns null before the database is opened.
        Integer index = initialValues.getAsInteger("INTERESTS_INDEX");
        if (index != null) {    // 既存更新
            if (index <= 0 || index > 4) {
                return null;
            }
            // A missing word is stored as an empty string, which blanks the slot instead of
            // failing.
            if (initialValues.getAsString("INTERESTS_WORD") == null) {
                initialValues.put("INTERESTS_WORD", "");
            }
            // INTERESTS_INDEX is not a column of INTERESTS, so it must be removed before the
            // values reach insert or update.
            initialValues.remove("INTERESTS_INDEX");
            initialValues.put("_ID", index);
            initialValues.put("UPDATE_TIME", System.currentTimeMillis());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insert returns -1 when the _ID already exists, and the row is then overwritten by
            // update. For example, index 2 with row 2 present gives insert -1, update 1 row, and
            // the URI ending in 2. Null comes back only if neither call wrote a row.
            if (db.insert("INTERESTS", null, initialValues) == -1) {
                if (db.update("INTERESTS", initialValues,
                        "_ID=" + index, null) == 0) {
                    return null;
                }
            }
            return ContentUris.withAppendedId(InterestsColumns.CONTENT_URI, index);
        }

        String word = initialValues.getAsString("INTERESTS_WORD");
        if (word == null || word.length() == 0) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 1;
        int size = 0;
        boolean isOverlap = false;
        // Rows come oldest first, so id keeps the _ID of the oldest row, the one replaced when the
        // table is full; the loop then scans every word for an exact, case-sensitive duplicate.
        Cursor cursor = db.query(
                "INTERESTS",
                new String[]{"_ID", "INTERESTS_WORD"},
                null, null, null, null, "UPDATE_TIME ASC");
        if (cursor != null) {
            size = cursor.getCount();
            if (size > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
                do {
                    String temp = cursor.getString(1);
                    if (word.equals(temp)) {
                        isOverlap = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Logger2.debug(TAG, "provider insert size=" + size + ",lastId=" + id + ",overlap=" + isOverlap + ",word=" + word);
        // A duplicate word changes nothing, not even its UPDATE_TIME, and the caller gets null.
        if (isOverlap) {
            return null;
        }

        initialValues.put("UPDATE_TIME", System.currentTimeMillis());
        // Under four rows a new row is added and its rowid becomes id. With four rows, where the
        // oldest has _ID 3, the word and a fresh UPDATE_TIME overwrite row 3 and the URI ends in
        // 3.
        if (size < 4) {
            id = db.insert("INTERESTS", null, initialValues);
            if (id == -1) {
                return null;
            }
        } else {
            if (db.update("INTERESTS", initialValues,
                    "_ID=" + id, null) == 0) {
                return null;
            }
        }
        return ContentUris.withAppendedId(InterestsColumns.CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The URI is ignored: selection, projection and sortOrder go straight to the single
        // INTERESTS table.
        return db.query("INTERESTS", projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always reports zero rows changed; words are changed through insert.
        return 0;
    }

}
