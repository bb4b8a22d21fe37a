/*
 * Serves one SQLite file, weatherhistory.db, through a content provider. Each URI is matched to a
 * code, tableOf maps codes 1 to 4 to a table, and query, insert, update and delete run against
 * that table on the helper's database. Writes notify observers of the changed URI. Codes 5 to 7
 * let a client group writes into one transaction by inserting to them in the order begin, writes,
 * then commit or rollback; any other method given those URIs throws through tableOf.
 */
package jp.co.welrirel.android.environment.provider;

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

import jp.co.welrirel.android.environment.db.contact.Weather;

/**
 * Serves the weather history tables of the Weather contract: weather_point (code 1),
 * weather_weekly (2), weather_comment (3) and weather_widget (4). Codes 5 to 7 (transaction,
 * commit, rollback) are handled only by insert.
 */
public class WeatherHistoryProvider extends ContentProvider {

    /**
     * onCreate runs only when the database file does not yet exist, so an existing file keeps the
     * tables it was first created with.
     */
    private static class WeatherHistoryDatabaseHelper extends SQLiteOpenHelper {

        public WeatherHistoryDatabaseHelper(Context context) {
            // The debug readers open this file directly as databases/weatherhistory.db.
            super(context, "weatherhistory.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Codes, times and temperatures are written as text by the download; the integer
            // affinity stores them as numbers, which WeatherDao reads with getInt and getType.
            db.execSQL("create table weather_point ("
                    + "ID integer primary key autoincrement,"
                    + "AREA text,"
                    + "WEATHER_CODE integer,"
                    + "TIMEMILLIS integer,"
                    + "TEMP integer,"
                    + "RAIN integer)");
            db.execSQL("create table weather_weekly ("
                    + "ID integer primary key autoincrement,"
                    + "AREA text,"
                    + "AREA_CODE text,"
                    + "WEATHER_CODE integer,"
                    + "WEATHER_CODE_NIGHT integer,"
                    + "WEATHER_DESC text,"
                    + "WEATHER_DESC_NIGHT text,"
                    + "MAIN_CATEGORY text,"
                    + "SUB_CATEGORY text,"
                    + "IMAGE_CATEGORY text,"
                    + "MAIN_CATEGORY_NIGHT text,"
                    + "SUB_CATEGORY_NIGHT text,"
                    + "IMAGE_CATEGORY_NIGHT text,"
                    + "ICON text,"
                    + "ICON_NIGHT text,"
                    + "TIMEMILLIS integer,"
                    + "EXPIREMILLIS integer,"
                    + "TEMP_MAX integer,"
                    + "TEMP_MIN integer,"
                    + "FEEL_TEMP_MAX real,"
                    + "FEEL_TEMP_MIN real,"
                    + "POP integer,"
                    + "POP_NIGHT integer,"
                    + "UV_LEVEL integer,"
                    + "GRASS_LEVEL integer,"
                    + "TREE_LEVEL integer,"
                    + "RAGWEED_LEVEL integer,"
                    + "SUNRISE integer,"
                    + "SUNSET integer,"
                    + "LATITUDE text,"
                    + "LONGITUDE text,"
                    + "REASON text,"
                    + "LANGUAGE text,"
                    + "SOURCE text,"
                    + "URL text)");
            db.execSQL("create table weather_comment ("
                    + "ID integer primary key autoincrement,"
                    + "AREA text,"
                    + "AREA_CODE text,"
                    + "CHARACTER text,"
                    + "COMMENT text,"
                    + "TIMEMILLIS integer)");
            db.execSQL("create table weather_widget ("
                    + "ID integer primary key autoincrement,"
                    + "AREA text,"
                    + "AREA_CODE text,"
                    + "WEATHER_CODE integer,"
                    + "TIMEMILLIS integer,"
                    + "TEMP_MAX integer,"
                    + "TEMP_MIN integer,"
                    + "POP integer)");
        }

        /**
         * The helper is built with version 1, so this runs only once a higher version is passed to
         * the constructor.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * An unmatched URI gives NO_MATCH (-1), which falls to the default branch of both switches
     * below.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // These codes are the ones tableOf and insert switch on, so changing one here means
        // changing it there too.
        uriMatcher.addURI(Weather.AUTHORITY, Weather.TABLE_NAME_POINT, 1);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.TABLE_NAME_WEEKLY, 2);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.TABLE_NAME_COMMENT, 3);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.TABLE_NAME_WIDGET, 4);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.NAME_TRANSACTION, 5);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.NAME_COMMIT, 6);
        uriMatcher.addURI(Weather.AUTHORITY, Weather.NAME_ROLLBACK, 7);
    }

    /**
     * Set in onCreate; SQLiteOpenHelper opens or creates the file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private WeatherHistoryDatabaseHelper dbHelper;

    // The table of codes 1 to 4; any other URI throws.
    private static String tableOf(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return Weather.TABLE_NAME_POINT;
            case 2:
                return Weather.TABLE_NAME_WEEKLY;
            case 3:
                return Weather.TABLE_NAME_COMMENT;
            case 4:
                return Weather.TABLE_NAME_WIDGET;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new WeatherHistoryDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The URI is resolved before the database is opened, so a bad URI throws without touching
        // the file; a null selection deletes every row of the table.
        String tableName = tableOf(uri);
        int result = dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
        // Observers of the table URI are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI, matched or not.
        return "vnd.android.cursor.dir/vnd.emopar.weatherhistory";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Opened before the switch because the transaction codes act on this database directly.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Inserting to transaction, commit or rollback begins, commits or ends the transaction
        // and returns null. Transactions are per thread, so the whole batch runs on one thread.
        switch (uriMatcher.match(uri)) {
            case 5:
                db.beginTransactionNonExclusive();
                return null;
            case 6:
                // Marking success before ending commits the writes made since begin; rollback
                // below ends without it, so those writes are discarded.
                db.setTransactionSuccessful();
                db.endTransaction();
                return null;
            case 7:
                db.endTransaction();
                return null;
            default:
                break;
        }
        // SQLiteDatabase.insert returns -1 on error. For a new weather_point row with id 12, the
        // request URI with "/12" appended is returned and its observers are notified.
        long id = db.insert(tableOf(uri), null, values);
        if (id > 0) {
            Uri insertUri = Uri.withAppendedPath(uri, String.valueOf(id));
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        // Throwing here means null is returned only for the three transaction codes.
        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // tableOf throws for codes 5 to 7 as well, so transaction URIs cannot be queried.
        queryBuilder.setTables(tableOf(uri));
        // Projection, selection, arguments and sort order pass through from the caller unchanged.
        return queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = tableOf(uri);
        int result = dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        // Notifies the table URI even when the update changed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }
}
