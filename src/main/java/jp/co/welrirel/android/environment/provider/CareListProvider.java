package jp.co.welrirel.android.environment.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CareListProvider extends ContentProvider {

    /**
     * Owns care_list.db. onCreate and the version-5-or-older upgrade path run the same DDL, so a
     * schema change has to be made in both places.
     */
    public static class CareListDatabaseHelper extends SQLiteOpenHelper {

        public CareListDatabaseHelper(Context context) {
            super(context,
                    "care_list.db",
                    null,
                    7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "create table todo (_id integer primary key autoincrement,"
                            + "title text,"
                            + "status integer,"
                            + "finish_timestamp integer,"
                            + "limit_timestamp integer,"
                            + "added_timestamp integer,"
                            + "type text);");
            db.execSQL("CREATE TRIGGER DONE_TODO_LIMIT_SIZE "
                            + "AFTER UPDATE ON todo "
                            + "BEGIN DELETE  FROM todo "
                            + "WHERE status=2 AND finish_timestamp <  "
                            + "(SELECT finish_timestamp "
                            + "FROM todo WHERE status=2 "
                            + "ORDER BY finish_timestamp DESC LIMIT 1 OFFSET 4999); "
                            + "END");
            db.execSQL(
                    "create table suggest (_id integer primary key autoincrement,"
                            + "title text,"
                            + "subtitle text,"
                            + "status integer,"
                            + "term_start integer,"
                            + "term_end integer,"
                            + "type text,"
                            + "limit_timestamp integer);");
            // term_end is read as milliseconds, and dividing by 1000 gives Unix seconds; for
            // example, 1000 becomes one second past the epoch, long past, so that row is deleted.
            // Every insert sweeps all expired rows, the new one included. A NULL term_end gives a
            // NULL date, so that row stays.
            db.execSQL("CREATE TRIGGER REMOVE_OLD_SUGGEST_TRIGGER "
                            + "AFTER INSERT ON suggest BEGIN "
                            + "DELETE  FROM suggest "
                            + "WHERE datetime(term_end/1000, 'unixepoch', 'localtime') < datetime('now', 'localtime'); "
                            + "END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files at version 5 or older are rebuilt from scratch and lose their rows. Dropping a
            // table also drops its triggers, so both are recreated. The else branch runs only for
            // version 6, which lacks just the limit_timestamp column.
            if (oldVersion <= 5) {
                db.execSQL("DROP TABLE todo");
                db.execSQL("DROP TABLE suggest");
                db.execSQL(
                        "create table todo (_id integer primary key autoincrement,"
                                + "title text,"
                                + "status integer,"
                                + "finish_timestamp integer,"
                                + "limit_timestamp integer,"
                                + "added_timestamp integer,"
                                + "type text);");
                db.execSQL("CREATE TRIGGER DONE_TODO_LIMIT_SIZE "
                                + "AFTER UPDATE ON todo "
                                + "BEGIN DELETE  FROM todo "
                                + "WHERE status=2 AND finish_timestamp <  "
                                + "(SELECT finish_timestamp "
                                + "FROM todo WHERE status=2 "
                                + "ORDER BY finish_timestamp DESC LIMIT 1 OFFSET 4999); "
                                + "END");
                db.execSQL(
                        "create table suggest (_id integer primary key autoincrement,"
                                + "title text,"
                                + "subtitle text,"
                                + "status integer,"
                                + "term_start integer,"
                                + "term_end integer,"
                                + "type text,"
                                + "limit_timestamp integer);");
                db.execSQL("CREATE TRIGGER REMOVE_OLD_SUGGEST_TRIGGER "
                                + "AFTER INSERT ON suggest BEGIN "
                                + "DELETE  FROM suggest "
                                + "WHERE datetime(term_end/1000, 'unixepoch', 'localtime') < datetime('now', 'localtime'); "
                                + "END");
            } else if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE suggest ADD COLUMN limit_timestamp INTEGER");
            }
        }
    }

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // 1: todo table, 2: suggest table
    static {
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.carelist", "todo", 1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.carelist", "suggest",
                2);
    }

    private CareListDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "todo";
                break;
            case 2:
                tableName = "suggest";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        int count = db.delete(tableName, selection, selectionArgs);
        // Observers of the given URI are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.carelist";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "todo";
                break;
            case 2:
                tableName = "suggest";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        long id = db.insert(tableName, null, values);
        if (id > 0) {
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(uri, String.valueOf(id)), null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new CareListDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "todo";
                break;
            case 2:
                tableName = "suggest";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // No grouping is applied; selection, selectionArgs and sortOrder reach SQLite as the
        // caller passed them.
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "todo";
                break;
            case 2:
                tableName = "suggest";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        int count = db.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
