/*
 * Serves anniversary rows and a last-update stamp from SQLite to callers that SignatureWhitelist
 * accepts; each entry point throws SecurityException for anyone else. Queries map the two table
 * URIs to tables and return null for any other URI. An insert on REPLACE_START sets a delivering
 * flag in SharedDataStore and an insert on REPLACE_END clears it. While the flag is set, queries
 * return null, and delete and update never change data.
 */
package jp.co.welrirel.android.environment.catcher.anniversary;

import app.db.SharedDataStore;

import signature.SignatureWhitelist;

import app.device2.Logger2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * AnniversaryProvider.
 *
 */
public class AnniversaryProvider extends ContentProvider {

    private static final String TAG = "AnniversaryProvider";
    /** URI for Anniversary. */
    private static final UriMatcher URI_MATCHER;
    /**
     * Codes returned by URI_MATCHER: 1 and 2 pick a table for query, and 3 and 4 are accepted only
     * by insert.
     */
    private static final int CODE_ANNIVERSARY = 1;
    private static final int CODE_ANNIVERSARY_LAST_UPDATE = 2;
    private static final int CODE_REPLACE_START = 3;
    private static final int CODE_REPLACE_END = 4;
    /** Anniversary TABLE. */
    private static final String ANNIVERSARY = "anniversary";
    private static final String ANNIVERSARY_LAST_UPDATE = "anniversary_last_update";

    /** DB for Anniversary. */
    private static final String DATABASE_NAME = "anniversary.db";
    /**
     * Raising this runs onUpgrade on the next open, which drops stored rows before rebuilding.
     */
    private static final int DATABASE_VERSION = 3;

    private AnniversaryDbHelper dbHelper;

    private static final String REPLACE_START = "REPLACE_START";
    private static final String REPLACE_END = "REPLACE_END";

    private static final String URL_NAME = "jp.co.welrirel.android.emopar.provider.anniversary";

    /** Turn on/off replacement. */
    private static void setDelivering(Context context, boolean isDelivering) {
        SharedDataStore.putBoolean(context, "AnniversaryDelivering",
                isDelivering);
    }

    private static boolean isDelivering(Context context) {
        // Defaults to false, so queries run until a REPLACE_START insert sets the flag.
        return SharedDataStore.getBoolean(context, "AnniversaryDelivering", false);
    }

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(URL_NAME, "anniversary", CODE_ANNIVERSARY);
        URI_MATCHER.addURI(URL_NAME, "anniversary_last_update",
                CODE_ANNIVERSARY_LAST_UPDATE);
        URI_MATCHER.addURI(URL_NAME, REPLACE_START, CODE_REPLACE_START);
        URI_MATCHER.addURI(URL_NAME, REPLACE_END, CODE_REPLACE_END);
    }

    /**
     * DBHelper.
     * <p>
     * Create and upgrade DB.
     * 
     */
    private static class AnniversaryDbHelper extends SQLiteOpenHelper {

        public AnniversaryDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Returns true only when the count is 2, meaning both named tables are present; one table
         * or none gives false.
         */
        private boolean tablesExist(SQLiteDatabase db) {
            final String q = "select COUNT(*) FROM sqlite_master WHERE type='table' AND "
                    + "name in('anniversary', 'anniversary_last_update')";
            Cursor cursor = db.rawQuery(q, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) == 2) {
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            }
            return false;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (!tablesExist(db)) {
                // DATE is the primary key, so there is at most one row per date text.
                db.execSQL("create table " + ANNIVERSARY + " (DATE text primary key,"
                        + "MEM_NAME text,MEM_URL text,F_NAME text,F_WORD text)");
                db.execSQL("create table " + ANNIVERSARY_LAST_UPDATE
                        + " (LAST_UPDATE integer primary key)");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Always drops the anniversary table, drops the last-update table only when the old
            // version is 3 or more, then rebuilds through onCreate.
            db.execSQL("drop table " + ANNIVERSARY + ";");
            if (oldVersion >= 3) {
                db.execSQL("drop table " + ANNIVERSARY_LAST_UPDATE + ";");
            }
            onCreate(db);
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI, including the replace URIs.
        return "vnd.android.cursor.dir/vnd.emopar.anniversary";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        switch (URI_MATCHER.match(uri)) {
        case CODE_REPLACE_START:
            Logger2.debug(TAG, "[DEBUG]replace start.");
            setDelivering(getContext(), true);
            // Closing the helper releases its database handle; a later query reopens it through
            // getReadableDatabase.
            dbHelper.close();
            break;
        case CODE_REPLACE_END:
            Logger2.debug(TAG, "[DEBUG]replace end.");
            setDelivering(getContext(), false);
            break;
        default:
            // Any other URI, including the table URIs, is rejected with SQLException.
            throw new SQLException("Invalid URI. " + uri);
        }
        // For example, an insert on .../REPLACE_START returns .../REPLACE_START/SUCCESS.
        return Uri.withAppendedPath(uri, "SUCCESS");
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AnniversaryDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        // During replacement every query returns null before any URI is matched.
        if (isDelivering(getContext())) {
            return null;
        }

        String t = null;
        switch (URI_MATCHER.match(uri)) {
        case CODE_ANNIVERSARY:
            t = ANNIVERSARY;
            break;
        case CODE_ANNIVERSARY_LAST_UPDATE:
            t = ANNIVERSARY_LAST_UPDATE;
            break;
        default:
            break;
        }
        if (t != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            return db.query(t, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        return 0;
    }

}
