/*
 * Stores appliance notifications in two SQLite tables, main rows and key/value detail rows, and
 * exposes them through a content provider. query, insert, update and delete each throw
 * SecurityException unless SignatureWhitelist.isTrustedCaller passes. Each then maps the URI
 * through the static UriMatcher to a table name and rejects any other path with SQLException.
 * Database triggers maintain the data on their own: each insert into the main table first deletes
 * expired main rows, and each deleted main row takes its detail rows with it. Successful writes
 * notify observers of the request URI.
 */
package jp.co.welrirel.android.environment.catcher.appliance;

import app.util.DebugLog;
import signature.SignatureWhitelist;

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

import jp.co.welrirel.android.environment.db.contact.Appliance;

/**
 * 家電連携情報を管理するContentProvider
 */

public class ApplianceProvider extends ContentProvider {
    /**
     * Codes 1 and 2 select appliance_main and appliance_detail; any other path yields NO_MATCH and
     * reaches the default branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate; every data method opens its database through it.
     */
    private DbOpenHelper dbHelper;

    private static class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * Constructor
         *
         * @param context Contextオブジェクト
         */
        public DbOpenHelper(Context context) {
            // Database file appliance.db at schema version 2; opening an older file runs
            // onUpgrade, and a newer one runs onDowngrade.
            super(context, "appliance.db", null, 2);
            DebugLog.logVerbose("ApplianceProvider.DbOpenHelper", "Constructor");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.logVerbose("ApplianceProvider.DbOpenHelper", "onCreate");

            // Neither table declares a key or index, and main rows link to detail rows only by
            // main_id equal to detail_id, which trigger_delete_detail relies on. The insert
            // trigger compares expire with strftime('%s','now') * 1000, so expire is read as epoch
            // milliseconds. For example, a row whose expire is one second in the past is removed
            // on the next insert into this table, and its details go with it, because that DELETE
            // fires trigger_delete_detail.
            db.execSQL("CREATE TABLE " + "appliance_main" + " ("

                    + "main_id" + " INTEGER,"
                    + "behavior" + " TEXT,"
                    + "category" + " TEXT,"
                    + "created_at" + " INTEGER,"
                    + "valid_start" + " INTEGER,"
                    + "expire" + " INTEGER,"
                    + "read_flg" + " INTEGER DEFAULT 0"
                    + ")");


            // detail_id ties each key/value pair to the main row with the same main_id, so one
            // main row can own many detail rows.
            db.execSQL("CREATE TABLE " + "appliance_detail" + " ("

                    + "detail_id" + " INTEGER,"
                    + "appliance_key" + " TEXT,"
                    + "appliance_value" + " TEXT"
                    + ")");


            // 挿入前に期限切れの家電情報を削除する
            db.execSQL("CREATE TRIGGER " + "trigger_delete_main"
                    + " BEFORE INSERT ON " + "appliance_main"
                    + " BEGIN"
                    + " DELETE FROM " + "appliance_main"
                    + " WHERE " + "expire" + " < strftime('%s', 'now') * 1000"
                    + "; END");


            // mainの削除時に対応するdetailも削除する
            db.execSQL("CREATE TRIGGER " + "trigger_delete_detail"
                    + " DELETE ON " + "appliance_main"
                    + " FOR EACH ROW"
                    + " BEGIN"
                    + " DELETE FROM " + "appliance_detail"
                    + " WHERE " + "detail_id" + " = OLD." + "main_id"
                    + "; END");

        } //end onCreate

        /**
         * Delegates to onUpgrade, so opening a database with a higher version only rebuilds the
         * insert trigger instead of failing, which is SQLiteOpenHelper's default downgrade
         * behaviour.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Drops and recreates only trigger_delete_main; both tables, their rows and
         * trigger_delete_detail are left as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            DebugLog.logVerbose("ApplianceProvider.DbOpenHelper", "onUpgrade");

            db.execSQL("DROP TRIGGER IF EXISTS " + "trigger_delete_main");

            db.execSQL("CREATE TRIGGER " + "trigger_delete_main"
                    + " BEFORE INSERT ON " + "appliance_main"
                    + " BEGIN"
                    + " DELETE FROM " + "appliance_main"
                    + " WHERE " + "expire" + " < strftime('%s', 'now') * 1000"
                    + "; END");
        }
    } //end Class DbOpenHelper


    public ApplianceProvider() {
        DebugLog.logVerbose("ApplianceProvider", "Constructor");
    } // end Constructor


    @Override
    public boolean onCreate() {
        DebugLog.logVerbose("ApplianceProvider", "onCreate");

        // Only builds the helper; the database file is opened by the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new ApplianceProvider.DbOpenHelper(getContext());

        return true;
    } //end onCreate


    static {
        // The authority and table-name paths here are what callers must use; the numeric codes are
        // what every switch below tests.
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.appliance", "appliance_main", 1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.appliance", "appliance_detail", 2);
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same MIME type for every URI, whether it matches or not.
        return Appliance.TABLE_MIME_TYPE;
    } // end getType


    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {

        // Construct a new query builder and set the table to be queried.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String tableName;

        // Checked before the URI is matched, so an untrusted caller gets SecurityException even
        // for an invalid URI.
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (uriMatcher.match(uri)) {
            case 1: {
                // テーブルを指定
                tableName = "appliance_main";
                break;
            }
            case 2: {
                // テーブルを指定
                tableName = "appliance_detail";
                break;
            }
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // 検索対象のテーブルを設定
        qb.setTables(tableName);


        // 読み取り用のDBを取得
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();

        // Make the query.
        Cursor c = qb.query(
                // データ取得に使うDBを指定
                readableDb,
                // 取得するカラム
                projection,
                // SELECT文のWHERE句
                selection,
                // selectionの?に渡す値の配列
                selectionArgs,
                // SELECT文のGROUP BY句
                null,
                // SELECT文のHAVING句
                null,
                // SELECT文のORDER BY句
                sortOrder
        );

        // The cursor is returned open, and closing it is left to the caller.
        return c;

    } // end query

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();

        String tableName;

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (uriMatcher.match(uri)) {
            case 1: {
                // テーブルを指定
                tableName = "appliance_main";
                break;
            }
            case 2: {
                // テーブルを指定
                tableName = "appliance_detail";
                break;
            }
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // 指定されたテーブルに挿入
        long rowId = writableDb.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the result;
        // for example, row 7 appends "/7" to the request URI. Any other result throws below. An
        // insert into appliance_main has already purged expired rows through the trigger.
        if (rowId > 0) {
            Uri insertUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
            // Observers are notified on the table URI, not on the returned row URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return insertUri;
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    } // end Insert

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        String tableName;

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (uriMatcher.match(uri)) {
            case 1: {
                // テーブルを指定
                tableName = "appliance_main";
                break;
            }
            case 2: {
                // テーブルを指定
                tableName = "appliance_detail";
                break;
            }
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
        // selection and selectionArgs pass straight to SQLite; a null selection updates every row
        // of the table.
        int count = writableDb.update(tableName, values, selection, selectionArgs);
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;

    } // end update

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1: {
                // テーブルを指定
                tableName = "appliance_main";
                break;
            }
            case 2: {
                // テーブルを指定
                tableName = "appliance_detail";
                break;
            }
            default:
                throw new SQLException("Invalid URI. " + uri);
        }


        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
        // Deleting main rows also deletes their detail rows through trigger_delete_detail, but
        // only the request URI is notified; a null selection empties the table.
        int count = writableDb.delete(tableName, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    } // end delete

}
