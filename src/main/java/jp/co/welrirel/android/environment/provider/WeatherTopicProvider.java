/*
 * Stores weather topic rows in a single table of weathertopic.db and serves them through a content
 * provider. The UriMatcher admits one table path for every operation, plus a rollback path that
 * insert treats as a request to end an open transaction. There are no triggers, unique columns or
 * change notifications, so the table grows until callers delete rows themselves.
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

public class WeatherTopicProvider extends ContentProvider {

    /**
     * WeatherTopicデータベースヘルパ.
     *
     */
    private static class WeatherTopicDatabaseHelper extends SQLiteOpenHelper {
        public WeatherTopicDatabaseHelper(Context context) {
            super(context,
                    "weathertopic.db",
                    null,
                    2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table "
                    + "weathertopic"
                    + " ("
                    + "WORD" + " text NOT NULL,"
                    + "CATEGORY" + " text NOT NULL,"
                    + "TIMELIMIT" + " integer,"
                    + "EXPIRE" + " integer"
                    + ")");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change drops the table with its rows and recreates it at the version 2
            // schema.
            db.execSQL("drop table " + "weathertopic" + ";");
            onCreate(db);
        }
    }

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // 1: weathertopic table, 4: rollback
    static {
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.weathertopic", "weathertopic",
                1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.weathertopic", "rollback", 4);
    }

    private WeatherTopicDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = null;

        // Only code 1 is accepted here; the rollback path and any other URI throw SQLException.
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "weathertopic";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of deleted rows; a null selection deletes all of them.
        return db.delete(tableName, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.weathertopic";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "weathertopic";
                break;
            case 4:
                // If a transaction is open on this connection, it is ended here.
                // Without setTransactionSuccessful, its changes are rolled back. No row is
                // inserted, and null is returned.
                if (db.inTransaction()) {
                    // inTransaction looks at the calling thread's session, so a transaction opened
                    // on another thread is not ended here.
                    db.endTransaction();
                }
                return null;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // No column is unique, so duplicate WORD and CATEGORY pairs are stored as separate rows.
        // insert returns -1 on failure, which reaches the exception; on success the new row id is
        // appended to the returned URI, e.g. .../weathertopic/7.
        long id = db.insert(tableName, null, values);
        if (id > 0) {
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new WeatherTopicDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "weathertopic";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        queryBuilder.setTables(tableName);

        // TIMELIMIT and EXPIRE are plain integers with no expiry logic here, so filtering by them
        // is left to the selection the caller passes.
        return queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;

        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "weathertopic";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
        // Returns the updated row count; as with delete, a null selection affects every row.
        return dbWritable.update(tableName, values, selection, selectionArgs);
    }
}
