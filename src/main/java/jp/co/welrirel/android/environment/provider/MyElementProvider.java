/*
 * Keeps words and their keywords in myelement.db and serves them as a content provider. The shared
 * UriMatcher maps each URI to myelement_base or myelement_keyword, and one extra path ends an open
 * transaction instead of inserting. Two triggers tie the tables together: search-category base
 * rows are pruned on insert, and deleting a base row removes its keywords. A delete or prune on
 * the base table therefore also changes the keyword table. Delete, insert and update notify
 * observers of the given URI.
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

public class MyElementProvider extends ContentProvider {

    private static class MyElementDatabaseHelper extends SQLiteOpenHelper {

        public MyElementDatabaseHelper(Context context) {
            super(context,
                    "myelement.db",
                    null,
                    2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table "
                    + "myelement_base"
                    + " ("
                    + "WORD" + " text NOT NULL,"
                    + "CATEGORY" + " text NOT NULL,"
                    + "STATUS" + " integer,"
                    + "TIMELIMIT" + " integer)");

            db.execSQL("create table "
                            + "myelement_keyword"
                            + " ("
                            + "WORD" + " text NOT NULL,"
                            + "CATEGORY" + " text NOT NULL,"
                            + "PARENT" + " text NOT NULL,"
                            + "WEIGHT" + " integer,"
                            + "TYPE" + " integer,"
                            + "CITY_CODE" + " text)");

            // After each base insert, the subquery takes the WORD of the sixth search row ordered
            // by TIMELIMIT, newest first (OFFSET 5), and every search row with that word is
            // deleted. With six search rows, the one with the smallest TIMELIMIT goes and five
            // remain. With five or fewer, the subquery is NULL and nothing is deleted. Deletions
            // made here fire trigger_delete_keyword as well.
            db.execSQL("CREATE TRIGGER trigger_delete_search "
                            + "AFTER INSERT "
                            + "ON myelement_base "
                            + "BEGIN "
                            + "DELETE FROM myelement_base "
                            + "WHERE CATEGORY = \"search\" "
                            + "AND WORD =  "
                            + "(SELECT WORD "
                            + "FROM myelement_base "
                            + "WHERE CATEGORY = \"search\" "
                            + "ORDER BY TIMELIMIT DESC LIMIT 1 OFFSET 5); "
                            + "END");
            
            // Removes the keywords that belong to a deleted base entry
            db.execSQL("CREATE TRIGGER trigger_delete_keyword "
                            + "DELETE ON myelement_base "
                            + "BEGIN DELETE FROM myelement_keyword "
                            + "WHERE CATEGORY = OLD.CATEGORY "
                            + "AND PARENT = OLD.WORD; "
                            + "END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables, losing their rows, and rebuilds them through
            // onCreate. Dropping a table also drops its triggers, so onCreate can recreate them
            // without a name clash.
            db.execSQL("drop table " + "myelement_base" + ";");
            db.execSQL("drop table " + "myelement_keyword" + ";");
            onCreate(db);
        }

    }

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // 1: base table, 2: keyword table, 4: rollback
    static {
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.myelement", "myelement_base",
                1);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.myelement", "myelement_keyword",
                2);
        uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.myelement", "rollback", 4);
    }

    private MyElementDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = null;

        // Exact-path match; the rollback code 4 is not accepted here and throws like any unknown
        // URI.
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "myelement_base";
                break;
            case 2:
                tableName = "myelement_keyword";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A base delete also removes matching keyword rows through trigger_delete_keyword, yet
        // only observers of the given URI are notified.
        int result = db.delete(tableName, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.myelement";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "myelement_base";

                break;
            case 2:
                tableName = "myelement_keyword";

                break;
            // endTransaction is called only when a transaction is open on this connection.
            // Unless setTransactionSuccessful was called, the open transaction's changes are
            // rolled back. Nothing is inserted, and null is returned.
            case 4:
                if (db.inTransaction()) {
                    // inTransaction checks the calling thread's session, so only a transaction
                    // begun on this thread with this helper's database can be ended here.
                    db.endTransaction();
                }
                return null;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // No column is unique, so duplicate WORD and CATEGORY pairs are accepted, and a base
        // insert may prune an old search word before this returns. A return of -1 on failure leads
        // to the exception.
        long id = db.insert(tableName, null, values);
        if (id > 0) {
            Uri insertUri = Uri.withAppendedPath(uri, String.valueOf(id));
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }

        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new MyElementDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "myelement_base";

                break;
            case 2:
                tableName = "myelement_keyword";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        queryBuilder.setTables(tableName);

        // A builder over a single table behaves like a plain query; selection and sortOrder pass
        // through as given.
        return queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;

        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "myelement_base";

                break;
            case 2:
                tableName = "myelement_keyword";

                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
        // Only deletes cascade to myelement_keyword, so an update that changes WORD or CATEGORY
        // leaves keyword rows keyed by the old values.
        int result = dbWritable.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }
}
