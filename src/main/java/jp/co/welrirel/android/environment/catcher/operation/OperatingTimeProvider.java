/*
 * Content provider over a local SQLite database with two tables: operationhistory, which holds
 * start times, and auto_growth, which holds a single row of day counters. Each request's URI is
 * mapped to a table through uriMatcher. The delete, insert, query and update methods each throw
 * SecurityException first unless SignatureWhitelist accepts the caller. Writes then notify
 * observers of the changed URI. Rows of operationhistory can be inserted, queried and deleted but
 * never updated. The auto_growth row is created with the tables and is meant to be updated in
 * place.
 */
package jp.co.welrirel.android.environment.catcher.operation;

import signature.SignatureWhitelist;

import app.util.DebugLog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class OperatingTimeProvider extends ContentProvider {

    /**
     * Code 1 maps to the operationhistory table and code 2 to auto_growth; any other URI matches
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.operationhistory","operationhistory",1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.operationhistory","auto_growth",2);
    }

    /**
     * Created in onCreate; the database file itself is opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private OperatingTimeDbHelper dbHelper;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        String table = null;
        switch(uriMatcher.match(uri)) {
        case 1:
            table = "operationhistory";
            break;
        case 2:
            table = "auto_growth";
            break;
        default:
            // Unknown URIs raise SQLException here, after the caller check, so no table is
            // touched.
            throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = database.delete(table, where, whereArgs);
        // The URI passed in is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI, including unmatched ones.
        return "vnd.android.cursor.dir/vnd.emopar.operationhistory";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = null;
        DebugLog.debugLog("OperatingTimeProvider","insert");
        // The database is opened before the caller check, so even a rejected insert can create or
        // upgrade the database file.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        switch(uriMatcher.match(uri)) {
        case 1:
            DebugLog.debugLog("OperatingTimeProvider","OPERATION_TIME");
            table = "operationhistory";
            break;
        case 2:
            DebugLog.debugLog("OperatingTimeProvider","AUTO_GROWTH");
            table = "auto_growth";
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
        // For operationhistory, START_TIME is an integer primary key and so is the rowid, which
        // makes id equal the inserted time. Inserting START_TIME 1700000000000 notifies and
        // returns .../operationhistory/1700000000000. A duplicate time fails with -1 and falls
        // through to the SQLException.
        long id = database.insert(table, null, values);
        // Only a positive rowid counts as success, so a row stored with rowid 0 also ends in the
        // exception below.
        if (id > 0) {
            Uri notifyUri = Uri.withAppendedPath(uri, String.valueOf(id));
            getContext().getContentResolver().notifyChange(notifyUri, null);
            return notifyUri;
        }
        throw new SQLException("Failed to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new OperatingTimeDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where,
            String[] whereArgs, String sort) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        DebugLog.debugLog("OperatingTimeProvider","query");
        String table = null;
        switch(uriMatcher.match(uri)) {
        case 1:
            table = "operationhistory";
            break;
        case 2:
            table = "auto_growth";
            break;
        default:
            // Unlike delete, insert and update, an unmatched URI here returns null instead of
            // throwing.
            break;
        }
        if (null != table) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor c = database.query(table,
                    projection, where, whereArgs, null, null, sort);
            return c;
        } else {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        DebugLog.debugLog("OperatingTimeProvider","update");
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }
        switch(uriMatcher.match(uri)) {
        case 1:
            // Updates to operationhistory are ignored: the method returns 0 without opening the
            // database or notifying.
            return 0;
        case 2:
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // With a null where, every row is updated; the table is seeded with one row, so that
            // row is the one changed.
            int count = database.update("auto_growth", values, where, whereArgs);
            DebugLog.debugLog("OperatingTimeProvider","count:" + count);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }
    }

    private static class OperatingTimeDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "operationhistory.db";
        private static final int DATABASE_VERSION = 2;

        public OperatingTimeDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declaring START_TIME as integer primary key makes each start time unique within the
            // table.
            db.execSQL("create table operationhistory (START_TIME integer primary key)");
            //自動成長日数テーブル
            db.execSQL("create table auto_growth (NORMAL_CHARA_TOTAL_DAY integer,"
                    + "BEGINNER_CHARA_TOTAL_DAY integer)");
            // Seeds the single zero row that update on auto_growth expects to modify.
            createAutoGrowthRow(db);
        }

        private void createAutoGrowthRow(SQLiteDatabase db){
            String table="insert into auto_growth "
                    + "(BEGINNER_CHARA_TOTAL_DAY,"
                    + "NORMAL_CHARA_TOTAL_DAY) "
                    + "values (0,0);";
            db.execSQL(table);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.debugLog("OperatingTimeProvider","onUpgrade");
            // Only a version 1 database gains auto_growth and its seed row; operationhistory is
            // kept as is, and any other oldVersion changes nothing.
            if (oldVersion ==1){
                db.execSQL("create table auto_growth (NORMAL_CHARA_TOTAL_DAY integer,"
                        + "BEGINNER_CHARA_TOTAL_DAY integer)");
                createAutoGrowthRow(db);
            }
        }
    }
}
