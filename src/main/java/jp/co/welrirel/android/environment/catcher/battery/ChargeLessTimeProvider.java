/*
 * Stores charge-less-time records in a local SQLite database and exposes them through a
 * ContentProvider. Five URIs from ChargeLessTime map one to one onto five tables. Each of delete,
 * insert, query and update first asks SignatureWhitelist whether the caller is accepted and throws
 * SecurityException if not. It then looks the URI up in uriTables and throws SQLException for
 * unknown URIs. onCreate only builds the DbHelper, which creates the tables when the database file
 * is first opened.
 */
package jp.co.welrirel.android.environment.catcher.battery;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;

/**
 * 充電落ちから充電開始までの期間の情報を保持する。
 * 総合期間と直近3ヶ月の情報を保持
 */
public class ChargeLessTimeProvider extends ContentProvider {
    /**
     * DBヘルパークラス
     *
     */
    public static class DbHelper extends SQLiteOpenHelper
    {
        public DbHelper(Context context)
        {
            // Schema version 1; raising this number makes SQLiteOpenHelper run onUpgrade on
            // existing databases.
            super(context, "ChargeLessTime.db", null, 1);
        }

        public void onCreate(SQLiteDatabase db)
        {
            // entire_period and past3month also hold VALUE_DIFF and TIMESTAMP_DIFF; history and
            // the two speak tables hold only the value and the two timestamps.
            db.execSQL("create table entire_period "
                    + "(_ID integer primary key autoincrement,"
                    + "VALUE real,"
                    + "LAST_UNPLUG_TIMESTAMP integer,"
                    + "TIMESTAMP integer,"
                    + "VALUE_DIFF real,"
                    + "TIMESTAMP_DIFF integer)");

            // 直近3ヶ月
            db.execSQL("create table past3month "
                    + "(_ID integer primary key autoincrement,"
                    + "VALUE real,"
                    + "LAST_UNPLUG_TIMESTAMP integer,"
                    + "TIMESTAMP integer,"
                    + "VALUE_DIFF real,"
                    + "TIMESTAMP_DIFF integer)");

            db.execSQL("create table history "
                    + "(_ID integer primary key autoincrement,"
                    + "VALUE real,"
                    + "LAST_UNPLUG_TIMESTAMP integer,"
                    + "TIMESTAMP integer)");

            // 充電落ちから充電開始までの時間
            db.execSQL("create table speak_entire_period "
                    + "(_ID integer primary key autoincrement,"
                    + "VALUE real,"
                    + "LAST_UNPLUG_TIMESTAMP integer,"
                    + "TIMESTAMP integer)");

            db.execSQL("create table speak_past3month "
                    + "(_ID integer primary key autoincrement,"
                    + "VALUE real,"
                    + "LAST_UNPLUG_TIMESTAMP integer,"
                    + "TIMESTAMP integer)");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // All five tables are dropped and rebuilt through onCreate, so every stored row is
            // lost on any version change.
            db.execSQL("drop table entire_period;");
            db.execSQL("drop table past3month;");
            db.execSQL("drop table history;");
            db.execSQL("drop table speak_entire_period;");
            db.execSQL("drop table speak_past3month;");
            onCreate(db);
        }
    }

    // DBアクセス用のHelperクラス
    private DbHelper dbHelper;

    // URIとテーブルの情報を紐付けするMAP
    private static HashMap uriTables = new HashMap();

    static {
        // Keys are Uri objects matched by equality, so only these exact URIs are accepted; a URI
        // with a row id appended, such as the one insert returns, is not found and is rejected.
        uriTables.put(ChargeLessTime.URI_ENTIRE_PERIOD, "entire_period");
        uriTables.put(ChargeLessTime.URI_PAST3MONTH, "past3month");
        uriTables.put(ChargeLessTime.URI_HISTORY, "history");
        uriTables.put(ChargeLessTime.URI_SPEAK_ENTIRE_PERIOD, "speak_entire_period");
        uriTables.put(ChargeLessTime.URI_SPEAK_PAST3MONTH, "speak_past3month");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) throw new SecurityException();
        if(!uriTables.containsKey(uri))
            throw new SQLException("Invalid URI. " + uri);

        // Returns the number of rows removed; with a null where clause every row of the mapped
        // table is deleted.
        return dbHelper.getWritableDatabase().delete((String)uriTables.get(uri), where, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for every URI, without the caller or URI checks
        // the other methods make.
        return "vnd.android.cursor.dir/vnd.emopar.chargeLessTime"; // NOI18N
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) throw new SecurityException();
        if(!uriTables.containsKey(uri))
            throw new SQLException("Invalid URI. " + uri);

        // SQLiteDatabase.insert returns -1 on failure, which the check below turns into an
        // SQLException carrying the URI and the values.
        long newRowId = dbHelper.getWritableDatabase().insert((String)uriTables.get(uri), null, values);

        if(newRowId <= 0)
            throw new SQLException("Failed to insert " + uri + " " + values);

        // For example, a new row id of 5 yields the table URI with "/5" appended.
        return Uri.withAppendedPath(uri, String.valueOf(newRowId));
    }

    @Override
    public boolean onCreate() {
        // The database file is not opened here; that waits for the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new DbHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) throw new SecurityException();
        if(!uriTables.containsKey(uri))
            throw new SQLException("Invalid URI. " + uri);

        // No grouping or having clause is applied; the caller owns the returned Cursor and must
        // close it.
        return dbHelper.getReadableDatabase().query((String) uriTables.get(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) throw new SecurityException();
        if(!uriTables.containsKey(uri))
            throw new SQLException("Invalid URI. " + uri);

        // Returns the number of rows changed; a null selection updates every row of the mapped
        // table.
        return dbHelper.getWritableDatabase().update((String)uriTables.get(uri), values, selection, selectionArgs);
    }
}
