/*
 * Serves a landmark SQLite database as a ContentProvider, mapping URI codes to tables or read-only
 * join subqueries. A query on the /update URI swaps the database for a copy in the cache
 * directory, and /close only closes the helper. While the updating field or the shared
 * LandmarkDelivering flag, set through setParameters, is true, query, insert, update and delete
 * return null or 0 without touching the database. Those four are synchronized on the provider, so
 * an update blocks them until the new file is in place.
 */
package jp.co.welrirel.android.environment.catcher.landmark;

import app.db.SharedDataStore;

import app.device2.Logger2;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class LandmarkInternalProvider extends ContentProvider {
    // ContentProviderからこの値を取得。DBアップデート時、このフラグを立てておけば
    // 他のスレッドがサービス中にDBにアクセスすることを禁止させることが可能。
    private boolean updating = false;

    private static final String LOG_TAG = "LandmarkInternalProvider";

    private LandmarkDatabaseHelper dbHelper;
    /**
     * Keys are uriMatcher codes, and values are table names or parenthesised subqueries. A
     * subquery works only in query, where setTables places it in the FROM clause; insert, update
     * and delete pass the value as a plain table name. Code 27 has no entry, so it is rejected as
     * invalid. The int from uriMatcher.match autoboxes to Integer, matching these keys.
     */
    private Map tableNames = new HashMap() {
        {
            put(1, "IPC_Station");
            put(3, "IPC_Spot");
            put(5, "IPC_Genre");
            put(7, "IPC_SubGenre");
            put(24, "IPC_CityCode");
            put(25, "IPC_PrefCode");
            put(31, "IPC_Addr");
            // Code 30 gives city rows plus their prefecture. The prefecture coordinates are
            // renamed PREF_LATITUDE and PREF_LONGITUDE so they do not clash with the city's own
            // LATITUDE and LONGITUDE from IPC_CityCode.*.
            put(30,
                    "(SELECT IPC_CityCode.*,"
                    + "         IPC_PrefCode.PREFNAME,"
                    + "         IPC_PrefCode.PREFREADNAME,"
                    + "         IPC_PrefCode.LATITUDE AS PREF_LATITUDE,"
                    + "         IPC_PrefCode.LONGITUDE AS PREF_LONGITUDE"
                    + " FROM IPC_CityCode"
                    + " LEFT JOIN IPC_PrefCode ON IPC_CityCode.PREFCODE = IPC_PrefCode.PREFCODE)");
            // Code 32 gives address rows with prefecture and city names; LEFT JOIN keeps an
            // address whose codes match nothing, with those name columns null.
            put(32,
                    "(SELECT IPC_Addr.*,"
                    + " IPC_PrefCode.PREFNAME,"
                    + " IPC_PrefCode.PREFREADNAME,"
                    + " IPC_CityCode.CITYCODE,"
                    + " IPC_CityCode.CITYNAME1,"
                    + " IPC_CityCode.CITYNAME2,"
                    + " IPC_CityCode.CITYREADNAME1,"
                    + " IPC_CityCode.CITYREADNAME2"
                    + " FROM IPC_Addr"
                    + " LEFT JOIN IPC_PrefCode ON IPC_Addr.PREFCODE = IPC_PrefCode.PREFCODE"
                    + " LEFT JOIN IPC_CityCode ON IPC_Addr.CITYCODE_ID = IPC_CityCode.ID)");
            put(26, "JTB_SAPA");
            put(28, "DbVersion");
        }
    };
    /**
     * Unregistered paths, including /update and /close, match as NO_MATCH (-1), which is not a key
     * of tableNames.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "stations", 1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "spots", 3);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "genres", 5);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "subgenres", 7);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "ipc_citycode", 24);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "ipc_prefcode", 25);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "ipc_addr", 31);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "ipc_citywithpref", 30);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "ipc_addrwithprefandcity", 32);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "sapas", 26);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "sapas/#", 27);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.landmark.internal", "version", 28);
    }

    /**
     * Opens Landmark.db at version 1. Because copyFromCache writes the file and then stamps
     * version 1, SQLiteOpenHelper runs onCreate only for a database that has not been copied in
     * yet.
     */
    private static class LandmarkDatabaseHelper extends SQLiteOpenHelper {
        private Context context;
        private File databaseFile;

        public LandmarkDatabaseHelper(Context context) {
            super(context, "Landmark.db", null, 1);
            this.context = context;
            this.databaseFile = context
                    .getDatabasePath("Landmark.db");
        }

        /**
         * True while a delivery is in progress, so no schema is created under it, or when
         * sqlite_master lists the DbVersion table. A null cursor or a count other than 1 yields
         * false.
         */
        private boolean isInitialized(SQLiteDatabase db) {
            if (isDelivering(context)) {
                Logger2.debug(LOG_TAG, "Landmark db is initializing");
                return true;
            }

            String sql = "select COUNT(*) FROM sqlite_master WHERE type='table' AND name='DbVersion'";
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.getInt(0) == 1) {
                        c.close();
                        Logger2.debug(LOG_TAG, "Landmark db is already initialized");
                        return true;
                    }
                }
                c.close();
            }
            Logger2.debug(LOG_TAG, "Landmark db is not initialized");
            return false;
        }

        @Override
        public synchronized void close() {
            super.close();
        }

        /**
         * Copies cacheDir/Landmark.db byte for byte over the database path, then reopens it
         * read-write to stamp the version. dstPath and dstFile both point at
         * getDatabasePath("Landmark.db").
         */
        public void copyFromCache() {
            try {

                String dstPath = databaseFile.getAbsolutePath();
                File srcFile = new File(context.getCacheDir().toString()
                        + "/Landmark.db");
                File dstFile = context.getDatabasePath("Landmark.db");

                // The nested finally blocks close output before input, and they still close input
                // if opening the output file throws.
                InputStream input = new FileInputStream(srcFile);
                try {
                    OutputStream output = new FileOutputStream(dstFile);
                    try {
                        copyStream(input, output);
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }

                // バージョンを設定
                SQLiteDatabase db = null;
                // If the copy cannot be opened, the failure is only logged and the file keeps
                // whatever version it already had.
                try {
                    db = SQLiteDatabase.openDatabase(dstPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    Logger2.errorWithTrace(LOG_TAG, e.getClass().getName(), e);
                }
                if (db != null) {
                    // Matching the helper's version 1 means the helper calls neither onCreate nor
                    // onUpgrade when it next opens this file.
                    db.setVersion(1);
                    db.close();
                }

            } catch (Exception e) {
                // Every failure, including a missing cache file, surfaces as Error, which
                // updateDatabase catches.
                throw new Error("Error copying database");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this for a database at version 0. The seven tables below are
            // created only when isInitialized returns false.
            if (!isInitialized(db)) {
                // initialize

                String sql = "create table DbVersion (COMPANYID integer primary key not null,VERSION integer not null,TIMESTAMP integer not null);";
                db.execSQL(sql);
                sql = "create table IPC_Spot (SPOTID text primary key not null,GENREID text not null,SUBGENREID text not null,SPOTNAME text not null,SPOTREADNAME text not null,PREFCODE integer not null,CITYCODE integer not null,LONGITUDE real not null,LATITUDE real not null,SPOTAREA integer not null);";
                db.execSQL(sql);
                sql = "create table IPC_Station (STATIONID text primary key not null,RAILCATEGORYCODE integer not null,RAILCOMPANYCODE integer not null,RAILRAILCODE integer not null,RAILSEQUENCECODE integer not null,RAILNAME text not null,RAILREADNAME text not null,RAILCOMPANYNAME text not null,RAILREADCOMPANYNAME text not null,RAILRAILNAME text not null,RAILREADRAILNAME text not null,RAILSTATIONNAME text not null,RAILREADSTATIONNAME text not null,LONGITUDE real not null,LATITUDE real not null);";
                db.execSQL(sql);
                sql = "create table IPC_Genre (GENREID text primary key not null,GENRENAME text not null);";
                db.execSQL(sql);
                sql = "create table IPC_SubGenre (SUBGENREID text primary key not null,SUBGENRENAME text not null);";
                db.execSQL(sql);
                sql = "create table IPC_CityCode (ID text primary key not null,PREFCODE text not null,CITYCODE text not null,CITYNAME1 text not null,CITYNAME2 text,CITYREADNAME1 text not null,CITYREADNAME2 text,LONGITUDE real not null,LATITUDE real not null);";
                db.execSQL(sql);
                sql = "create table IPC_PrefCode (PREFCODE text primary key not null,PREFNAME text not null,PREFREADNAME text not null,LONGITUDE real not null,LATITUDE real not null);";
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // DB版数の更新は未定義
        }

    };

    /**
     * Reads up to 4096 bytes at a time until read returns -1, writing exactly n bytes each pass so
     * the last chunk is not padded. A 10000-byte file is written as 4096, 4096 and 1808 bytes, and
     * 10000 is returned.
     */
    private static int copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[4096];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    // 緯度・経度差分提供中かどうか
    private static boolean isDelivering(Context context) {
        // False when the key was never written to SharedDataStore.
        return SharedDataStore.getBoolean(context, "LandmarkDelivering", false);
    }

    // 緯度・経度差分データ提供中かどうかのフラグを設定。
    private static void setDelivering(Context context, boolean flag) {
        SharedDataStore.putBoolean(context, "LandmarkDelivering", flag);
    }

    /**
     * Copies DeliveredStatus from extras, false when absent, into the delivering flag; while it is
     * true, all four entry points refuse work and isInitialized skips schema creation.
     */
    public static void setParameters(Context context, String catcherName, Bundle extras) {
        boolean deliveredStatus = extras.getBoolean("DeliveredStatus", false);
        Logger2.debug(LOG_TAG, "setParameters() tag=" + catcherName + ", status=" + deliveredStatus);
        setDelivering(context, deliveredStatus);
    }

    /**
     * Reached only from query on the /update URI, so it runs under the provider lock.
     */
    private void updateDatabase() throws IOException {
        Logger2.debug(LOG_TAG, "updateDatabase()");
        // Set before any file is touched; the entry points are synchronized, so concurrent calls
        // wait for the replaced database.
        updating = true;

        File mainDbFile
                = this.getContext().getDatabasePath("Landmark.db");
        File journalDbFile
                = this.getContext().getDatabasePath("Landmark.db-journal");

        // Without a cached copy the current database stays in place.
        if (!new File(this.getContext().getCacheDir(), "Landmark.db").exists()) {
            throw new IOException("cached Landmark.db not found");
        }

        // Database本体を削除してから
        if (!mainDbFile.delete()) {
            // A failed delete is only logged; the copy below still writes over the same path.
            Logger2.error(LOG_TAG, "database file deletion failed");
        }

        // fetch時に残存したかもしれない、journalファイルを削除する
        if (!journalDbFile.delete()) {
            Logger2.error(LOG_TAG, "database journal file deletion failed");
        }

        // The helper is closed after the copy, whether it worked or not, so its next
        // getReadableDatabase or getWritableDatabase opens the new file instead of keeping the
        // handle to the deleted one.
        try {
            // そしてDBを更新(差分dbがここでコピーされる)
            dbHelper.copyFromCache();
        } catch (Error e) {
            // A failed copy still closes the helper; query clears the flag and reports it.
            Logger2.error(LOG_TAG, "Cannot update Landmark DB");
            dbHelper.close();
            throw new IOException("Cannot update Landmark DB");
        }

        // DBを閉じる
        dbHelper.close();

        // Only the success path clears the flag here; query clears it when an IOException escapes.
        updating = false;
    }

    /**
     * Opens the database through the helper when it is closed, so the first call after /close or
     * /update reopens Landmark.db.
     */
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The busy check comes before the caller check, so during an update or delivery every
        // caller gets 0 rather than a SecurityException.
        if (updating || isDelivering(this.getContext())) {
            Logger2.debug(LOG_TAG, "Updating or initializing DB.");
            return 0;
        }

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
          throw new SecurityException();
        }

        int id = uriMatcher.match(uri);
        if (!tableNames.containsKey(id))
            throw new SQLException("Invalid URI. " + uri);

        // The change is announced on the request URI even when no row was deleted.
        int count = getWritableDatabase().delete((String) tableNames.get(id), selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is given for every URI, including single-row sapas/#.
        return "vnd.android.cursor.dir/vnd.emopar.landmark.internal";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (updating || isDelivering(this.getContext())) {
            Logger2.debug(LOG_TAG, "Updating or initializing DB.");
            return null;
        }

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
          throw new SecurityException();
        }

        int match = uriMatcher.match(uri);
        if (!tableNames.containsKey(match))
            throw new SQLException("Invalid URI. " + uri);

        // A failed insert, with rowid -1, throws instead of returning null. Success appends the
        // rowid, so stations plus row 12 returns stations/12.
        long id = getWritableDatabase().insert((String) tableNames.get(match), null, values);
        if (id >= 0) {
            uri = Uri.withAppendedPath(uri, String.valueOf(id));
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else {
            throw new SQLException("Failed to insert " + uri
                    + " " + values);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new LandmarkDatabaseHelper(this.getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // result stays null for /update and /close, the same value a busy provider returns.
        Cursor result = null;

        if (updating || isDelivering(this.getContext())) {
            Logger2.debug(LOG_TAG, "Updating or initializing DB.");
            return null;
        }

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
          throw new SecurityException();
        }

        SQLiteQueryBuilder qb;

        qb = new SQLiteQueryBuilder();
        int id = uriMatcher.match(uri);
        if (tableNames.containsKey(id)) {
            qb.setTables((String) tableNames.get(id));
            // groupBy and having are not used; selection and sortOrder are passed through
            // unchanged.
            result = qb.query(getReadableDatabase(), projection, selection, selectionArgs, null, null,
                    sortOrder);
        } else {
            // /update and /close are not registered with uriMatcher and are compared as whole
            // strings, so a trailing slash or query parameter sends them to the invalid-URI error.
            if (!uri.toString().equals("content://jp.co.welrirel.android.emopar.provider.landmark.internal/update")) {
                if ( !uri.toString().equals("content://jp.co.welrirel.android.emopar.provider.landmark.internal/close") ) {

                    throw new SQLException("Invalid URI. " + uri);

                } else {

                    // Closes only the helper; the next call through getReadableDatabase or
                    // getWritableDatabase reopens the file.
                    dbHelper.close();
                }
            }
            else {
                try {
                    updateDatabase();
                } catch (IOException e) {
                    // updateDatabase did not reach its own reset, so the flag is cleared here, or
                    // every later call would be refused. The caller is told, as a null cursor
                    // means the update was done.
                    updating = false;
                    Logger2.errorWithTrace(LOG_TAG, e.getClass().getName(), e);
                    throw new SQLException("Cannot update Landmark DB", e);
                }
            }
        }

        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (updating || isDelivering(this.getContext())) {
            Logger2.debug(LOG_TAG, "Updating or initializing DB.");
            return 0;
        }

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
          throw new SecurityException();
        }

        int id = uriMatcher.match(uri);
        if (!tableNames.containsKey(id))
            throw new SQLException("Invalid URI. " + uri);

        // Rows matched by selection are updated, and the change is announced on the request URI
        // even when the count is 0.
        int result = getWritableDatabase().update((String) tableNames.get(id), values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

}
