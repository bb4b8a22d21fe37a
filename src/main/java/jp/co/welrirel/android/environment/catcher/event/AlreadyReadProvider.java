/*
 * Stores per-event read history in an SQLite table named eventinfo and exposes it through the
 * ContentProvider delete, insert, query and update calls. Each of those four calls first runs
 * SignatureWhitelist.isTrustedCaller and throws SecurityException when it returns false. It then
 * maps the URI through uriMatcher and tableNames to a table name, and throws SQLException for a
 * URI with no mapping. The database opens lazily through the helper built in onCreate, so the
 * first read or write creates the file and the table.
 */
package jp.co.welrirel.android.environment.catcher.event;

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
import android.util.SparseArray;

import signature.SignatureWhitelist;

/**
 * 既読チェックするイベントの履歴を保持するプロバイダです.
 *
 */
public class AlreadyReadProvider extends ContentProvider {

    static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.alreadyread";

    static final String TABLE_NAME = "eventinfo";

    static final String MIME_DIR = "vnd.android.cursor.dir/vnd.emopar.alreadyread";

    /** データベースインスタンスのハンドル. */
    private AlreadyReadDbHelper dbHelper;

    /**
     * イベントを保持するデータベースから、読み取り用インスタンスを取得します.
     *
     * @return 読み取り用インスタンス
     */
    public SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase();
    }

    /**
     * イベントを保持するデータベースから、書き込み用インスタンスを取得します.
     *
     * @return 書き込み用インスタンス
     */
    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    /** ContentProviderへの問い合わせの種類別に対応するID. */
    private static final int EVENT = 1;

    /** URIマッチャ. */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Registers only the exact path, so a URI such as ".../eventinfo/5" returns NO_MATCH (-1),
        // which has no key in tableNames and ends in SQLException.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME, EVENT);
    }

    /** ContentProviderへの問い合わせの種類別に、対応するテーブル名を保持するリスト. */
    private final SparseArray<String> tableNames = new SparseArray<String>() {
        {
            // Maps the EVENT match code to its table; a URI type is accepted only if it is a key
            // here, so a new table needs both an addURI entry and a put here.
            put(EVENT, TABLE_NAME);
        }
    };

    @Override
    public int delete(final Uri uri, final String where, final String[] selectionArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        int uriType = uriMatcher.match(uri);
        if (tableNames.indexOfKey(uriType) >= 0) {
            SQLiteDatabase database = getWritableDb();
            // where and selectionArgs go straight to SQLiteDatabase.delete; a null where removes
            // every row.
            int nDeleted = database.delete(tableNames.get(uriType), where, selectionArgs);
            // Observers of the URI are notified even when nDeleted is 0.
            getContext().getContentResolver().notifyChange(uri, null);
            return nDeleted;
        } else {
            throw new SQLException("Invalid URI. " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns the directory MIME type for every URI, matched or not.
        return MIME_DIR;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        int uriType = uriMatcher.match(uri);
        if (tableNames.indexOfKey(uriType) >= 0) {
            SQLiteDatabase database = getWritableDb();
            // insert returns the new rowid, or -1 on failure; rows key on the text _id column, so
            // inserting an _id that already exists fails with -1.
            long nRowID = database.insert(tableNames.get(uriType), null, values);
            if (nRowID > 0) {
                // For rowid 7 the result is the request URI with "/7" appended.
                return Uri.withAppendedPath(uri, String.valueOf(nRowID));
            }
        } else {
            throw new SQLException("Invalid URI. " + uri);
        }

        // Reached only when the URI matched but the row was not stored.
        throw new SQLException("Faild to insert " + uri + " " + values);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AlreadyReadDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        int uriType = uriMatcher.match(uri);
        if (tableNames.indexOfKey(uriType) >= 0) {
            // Only the matched table is set; grouping and having are passed as null below, so the
            // cursor holds the plain filtered, sorted rows.
            queryBuilder.setTables(tableNames.get(uriType));
        } else {
            throw new SQLException("Invalid URI. " + uri);
        }

        SQLiteDatabase database = getReadableDb();
        Cursor cursor =
                queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                        sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        int uriType = uriMatcher.match(uri);
        if (tableNames.indexOfKey(uriType) >= 0) {
        } else {
            throw new SQLException("Invalid URI. " + uri);
        }

        SQLiteDatabase database = getWritableDb();
        // tableNames.get is non-null here because the check above has already thrown for any
        // unmapped type.
        return database.update(tableNames.get(uriType), values, selection, selectionArgs);
    }

    private static class AlreadyReadDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "alreadyread.db";

        private static final int DATABASE_VERSION = 1;

        /**
         * コンストラクタ.
         *
         * @param context    コンテキスト
         */
        public AlreadyReadDbHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // _id is text, so callers supply the key; STATUS defaults to 1 when a row is inserted
            // without it.
            db.execSQL("create table eventinfo ("
                    + "_id text primary key," + "STATUS integer DEFAULT 1"
                    + "," + "TIMESTAMP integer)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Any version change discards all stored history before the table is recreated.
            db.execSQL("drop table eventinfo;");
            onCreate(db);
        }

    }
}
