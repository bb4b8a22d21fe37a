/*
 * Exposes the shared schema, stored in shcdleps.db, through a content provider. A static
 * UriMatcher turns each path segment under the authority into a UriEnum code, and query, insert,
 * update and delete each map that code to a table name with the same switch. Insert also takes
 * transaction, commit and rollback paths that control a transaction on the writable database
 * instead of adding a row. In delete, update and query, any exception or error from the database
 * is logged by class name and reported as zero or null; insert handles it that way only when
 * opening the database fails. Unknown paths throw SQLException, and successful writes notify
 * observers.
 */
package jp.co.welrirel.android.cdl.content.common;

import api.Logger2;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ShcdlEpsProvider extends ShcdlBaseProvider {

    private static final String AUTHORITY = "jp.co.welrirel.android.cdl.content.eps.provider";

    /** The interests table, the data of this provider that DataClearUtil clears. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/interests");

    /**
     * Built once in the static block; an unregistered path matches as NO_MATCH and reaches the
     * default case of each switch.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Set in onCreate and used by every operation; the helper opens or upgrades the database on
     * the first getReadable or getWritable call.
     */
    private ShcdlBaseProvider.DatabaseHelper dbHelper;

    /**
     * Concrete subclass that exists because the shared helper is abstract; it adds only the
     * constructor.
     */
    private class EpsDatabaseHelper extends ShcdlBaseProvider.DatabaseHelper {

        private EpsDatabaseHelper(Context context, String database) {
            super(context, database);
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        switch (uriMatcher.match(uri)) {
        case UriEnum.DEVICE_ID_URI:
            table = "deviceid";
            break;
        case UriEnum.CONTENT_ID_URI:
            table = "contentid";
            break;
        case UriEnum.SERVICE_URI:
            table = "service";
            break;
        case UriEnum.SERVICE_TYPE_URI:
            table = "servicetype";
            break;
        case UriEnum.SCHEDULE_URI:
            table = "schedule";
            break;
        case UriEnum.WEATHER_LOCATION_URI:
            table = "weather_location";
            break;
        case UriEnum.WEATHER_DATA_URI:
            table = "weather_data";
            break;
        case UriEnum.ASTROLOGY_URI:
            table = "astrology";
            break;
        case UriEnum.NEWS_URI:
            table = "news";
            break;
        case UriEnum.RECOMMEND_URI:
            table = "recommend";
            break;
        case UriEnum.PROGRAM_RATING_URI:
            table = "program_rating";
            break;
        case UriEnum.INTERESTS_URI:
            table = "interests";
            break;
        case UriEnum.EPG_PROGRAM_URI:
            table = "epg_program";
            break;
        default:
            // Thrown before the database is opened, so an unknown path neither deletes rows nor
            // notifies observers.
            throw new SQLException("Invalid URI. " + uri);
        }
        int count = 0;
        try {
            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
            // Returns the number of rows removed; with a null selection SQLiteDatabase deletes
            // every row of the table.
            count = sqlite.delete(table, selection, selectionArgs);
        } catch (Exception ex) {
            Logger2.error("ShcdlEpsProvider", "delete : " + ex.getClass().getName());
            return count;
        } catch (Error ex) {
            Logger2.error("ShcdlEpsProvider", "delete : " + ex.getClass().getName());
            return count;
        }

        // Sent after any delete that completes, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, including paths the matcher does not know, reports this one directory MIME
        // type.
        return "vnd.android.cursor.dir/vnd.shcdl.eps";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        int matchType = uriMatcher.match(uri);

        SQLiteDatabase sqlite = null;
        try {
            // The database is opened before the path is checked, so an unknown path still opens it
            // before the switch throws.
            sqlite = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            Logger2.error("ShcdlEpsProvider", "insert : " + ex.getClass().getName());
            if (Logger2.isEnabled()) {
                ex.printStackTrace();
            }
            return ret;
        } catch (Error ex) {
            Logger2.error("ShcdlEpsProvider", "insert : " + ex.getClass().getName());
            return ret;
        }

        String table = null;
        switch (matchType) {
        // テーブル追加の場合はこのcaseにテーブルを追加
        case UriEnum.DEVICE_ID_URI:
            table = "deviceid";
            break;
        case UriEnum.CONTENT_ID_URI:
            table = "contentid";
            break;
        case UriEnum.SERVICE_URI:
            table = "service";
            break;
        case UriEnum.SERVICE_TYPE_URI:
            table = "servicetype";
            break;
        case UriEnum.SCHEDULE_URI:
            table = "schedule";
            break;
        case UriEnum.WEATHER_LOCATION_URI:
            table = "weather_location";
            break;
        case UriEnum.WEATHER_DATA_URI:
            table = "weather_data";
            break;
        case UriEnum.ASTROLOGY_URI:
            table = "astrology";
            break;
        case UriEnum.NEWS_URI:
            table = "news";
            break;
        case UriEnum.RECOMMEND_URI:
            table = "recommend";
            break;
        case UriEnum.PROGRAM_RATING_URI:
            table = "program_rating";
            break;
        case UriEnum.INTERESTS_URI:
            table = "interests";
            break;
        case UriEnum.EPG_PROGRAM_URI:
            table = "epg_program";
            break;
        case UriEnum.TRANSACTION_URI:
            // SQLiteDatabase ties a transaction to the calling thread, so later inserts and the
            // commit or rollback join it only when they run on that same thread; no row is added
            // and null is returned.
            sqlite.beginTransactionNonExclusive();
            return ret;
        case UriEnum.COMMIT_URI:
            // Marking success before endTransaction is what makes the end commit; the expected
            // call order is transaction, any inserts, then commit or rollback.
            sqlite.setTransactionSuccessful();
            sqlite.endTransaction();
            return ret;
        case UriEnum.ROLLBACK_URI:
            // Ending without setTransactionSuccessful rolls back every change made since the
            // transaction began.
            sqlite.endTransaction();
            return ret;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }

        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example on a duplicate primary key.
        long rowID = sqlite.insert(table, null, values);
        if (rowID >= 0) {
            // Row 5 inserted through the news URI yields the news URI with /5 appended.
            ret = Uri.withAppendedPath(uri, String.valueOf(rowID));
        } else {
            // Unlike the open failure above, a rejected row reaches the caller as a SQLException.
            throw new SQLException("Faild to insert " + uri + " " + values);
        }

        // Observers are notified on the new row's URI rather than the table URI.
        getContext().getContentResolver().notifyChange(ret, null);
        return ret;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is not opened until the first operation.
        dbHelper = new EpsDatabaseHelper(getContext(), "shcdleps.db");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String table;
        switch (uriMatcher.match(uri)) {
        case UriEnum.DEVICE_ID_URI:
            table = "deviceid";
            break;
        case UriEnum.CONTENT_ID_URI:
            table = "contentid";
            break;
        case UriEnum.SERVICE_URI:
            table = "service";
            break;
        case UriEnum.SERVICE_TYPE_URI:
            table = "servicetype";
            break;
        case UriEnum.SCHEDULE_URI:
            table = "schedule";
            break;
        case UriEnum.WEATHER_LOCATION_URI:
            table = "weather_location";
            break;
        case UriEnum.WEATHER_DATA_URI:
            table = "weather_data";
            break;
        case UriEnum.ASTROLOGY_URI:
            table = "astrology";
            break;
        case UriEnum.NEWS_URI:
            table = "news";
            break;
        case UriEnum.RECOMMEND_URI:
            table = "recommend";
            break;
        case UriEnum.PROGRAM_RATING_URI:
            table = "program_rating";
            break;
        case UriEnum.INTERESTS_URI:
            table = "interests";
            break;
        case UriEnum.EPG_PROGRAM_URI:
            table = "epg_program";
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }

        Cursor cursor = null;
        try {
            qb.setTables(table);
            SQLiteDatabase sqlite = dbHelper.getReadableDatabase();
            // Grouping and having clauses are passed as null, so the caller's selection, arguments
            // and sort order are the only filters.
            cursor = qb.query(sqlite, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception ex) {
            Logger2.error("ShcdlEpsProvider", "query : " + ex.getClass().getName());
            // A failed query returns null rather than an empty cursor.
            return cursor;
        } catch (Error ex) {
            Logger2.error("ShcdlEpsProvider", "query : " + ex.getClass().getName());
            return cursor;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        switch (uriMatcher.match(uri)) {
        case UriEnum.DEVICE_ID_URI:
            table = "deviceid";
            break;
        case UriEnum.CONTENT_ID_URI:
            table = "contentid";
            break;
        case UriEnum.SERVICE_URI:
            table = "service";
            break;
        case UriEnum.SERVICE_TYPE_URI:
            table = "servicetype";
            break;
        case UriEnum.SCHEDULE_URI:
            table = "schedule";
            break;
        case UriEnum.WEATHER_LOCATION_URI:
            table = "weather_location";
            break;
        case UriEnum.WEATHER_DATA_URI:
            table = "weather_data";
            break;
        case UriEnum.ASTROLOGY_URI:
            table = "astrology";
            break;
        case UriEnum.NEWS_URI:
            table = "news";
            break;
        case UriEnum.RECOMMEND_URI:
            table = "recommend";
            break;
        case UriEnum.PROGRAM_RATING_URI:
            table = "program_rating";
            break;
        case UriEnum.INTERESTS_URI:
            table = "interests";
            break;
        case UriEnum.EPG_PROGRAM_URI:
            table = "epg_program";
            break;
        default:
            throw new SQLException("Invalid URI. " + uri);
        }

        int count = 0;
        try {
            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
            // Returns the number of rows changed; with a null selection every row in the table is
            // updated.
            count = sqlite.update(table, values, selection, selectionArgs);
        } catch (Exception ex) {
            Logger2.error("ShcdlEpsProvider", "update : " + ex.getClass().getName());
            return count;
        } catch (Error ex) {
            Logger2.error("ShcdlEpsProvider", "update : " + ex.getClass().getName());
            return count;
        }

        // Sent after any update that completes, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        // 関連付けするURIを追加
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only exact single-segment paths are registered, so a row URI such as the one insert
        // returns matches none and makes each operation throw.
        uriMatcher.addURI(AUTHORITY, "deviceid", UriEnum.DEVICE_ID_URI);
        uriMatcher.addURI(AUTHORITY, "contentid", UriEnum.CONTENT_ID_URI);
        uriMatcher.addURI(AUTHORITY, "service", UriEnum.SERVICE_URI);
        uriMatcher.addURI(AUTHORITY, "servicetype", UriEnum.SERVICE_TYPE_URI);
        uriMatcher.addURI(AUTHORITY, "schedule", UriEnum.SCHEDULE_URI);
        uriMatcher.addURI(AUTHORITY, "weather_location", UriEnum.WEATHER_LOCATION_URI);
        uriMatcher.addURI(AUTHORITY, "weather_data", UriEnum.WEATHER_DATA_URI);
        uriMatcher.addURI(AUTHORITY, "astrology", UriEnum.ASTROLOGY_URI);
        uriMatcher.addURI(AUTHORITY, "news", UriEnum.NEWS_URI);
        uriMatcher.addURI(AUTHORITY, "recommend", UriEnum.RECOMMEND_URI);
        uriMatcher.addURI(AUTHORITY, "program_rating", UriEnum.PROGRAM_RATING_URI);
        uriMatcher.addURI(AUTHORITY, "interests", UriEnum.INTERESTS_URI);
        uriMatcher.addURI(AUTHORITY, "epg_program", UriEnum.EPG_PROGRAM_URI);
        // These three paths are handled only by insert; query, update and delete reject them as
        // invalid.
        uriMatcher.addURI(AUTHORITY, "transaction", UriEnum.TRANSACTION_URI);
        uriMatcher.addURI(AUTHORITY, "commit", UriEnum.COMMIT_URI);
        uriMatcher.addURI(AUTHORITY, "rollback", UriEnum.ROLLBACK_URI);
    }

    /**
     * UriMatcherへ登録するURIに付加するセグメント情報
     */
    public static final class UriEnum {
        /**
         * The enclosing provider can still read these private codes, because the private members
         * of a nested class are visible to the outer class.
         */
        private static final int DEVICE_ID_URI = 1;

        private static final int CONTENT_ID_URI = 2;

        private static final int SERVICE_URI = 3;

        private static final int SERVICE_TYPE_URI = 4;

        private static final int SCHEDULE_URI = 5;

        private static final int WEATHER_LOCATION_URI = 6;

        private static final int WEATHER_DATA_URI = 7;

        private static final int ASTROLOGY_URI = 8;

        private static final int NEWS_URI = 9;

        private static final int RECOMMEND_URI = 10;

        private static final int PROGRAM_RATING_URI = 11;

        /**
         * Codes double as switch labels, so each one must stay distinct from every other.
         */
        public static final int INTERESTS_URI = 12;

        public static final int EPG_PROGRAM_URI = 13;

        public static final int TRANSACTION_URI = 14;

        public static final int COMMIT_URI = 15;

        public static final int ROLLBACK_URI = 16;
    }

    /*
     * ContentProviderを使用するクライアントが利用できるURI
     */

    public static final Uri DEVICE_ID_URI = Uri.parse("content://" + AUTHORITY + "/deviceid");

    /**
     * Client URIs use the same segments that the static block registers, so each one resolves to
     * its table.
     */
    public static final Uri CONTENT_ID_URI = Uri.parse("content://" + AUTHORITY + "/contentid");

    public static final Uri SERVICE_URI = Uri.parse("content://" + AUTHORITY + "/service");

    public static final Uri SERVICE_TYPE_URI = Uri.parse("content://" + AUTHORITY + "/servicetype");

    public static final Uri SCHEDULE_URI = Uri.parse("content://" + AUTHORITY + "/schedule");

    public static final Uri WEATHER_LOCATION_URI = Uri.parse("content://" + AUTHORITY
            + "/weather_location");

    public static final Uri WEATHER_DATA_URI = Uri.parse("content://" + AUTHORITY
            + "/weather_data");

    public static final Uri ASTROLOGY_URI = Uri.parse("content://" + AUTHORITY + "/astrology");

    public static final Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");

    public static final Uri RECOMMEND_URI = Uri.parse("content://" + AUTHORITY + "/recommend");

    public static final Uri PROGRAM_RATING_URI = Uri.parse("content://" + AUTHORITY
            + "/program_rating");

    public static final Uri INTERESTS_URI = Uri.parse("content://" + AUTHORITY
            + "/interests");

    /**
     * Passing this URI to insert begins a transaction and ignores the values; commit or rollback
     * must follow to end it.
     */
    public static final Uri TRANSACTION_URI = Uri.parse(
            "content://" + AUTHORITY + "/transaction");

    public static final Uri COMMIT_URI = Uri.parse(
            "content://" + AUTHORITY + "/commit");

    public static final Uri ROLLBACK_URI = Uri.parse(
            "content://" + AUTHORITY + "/rollback");

}
