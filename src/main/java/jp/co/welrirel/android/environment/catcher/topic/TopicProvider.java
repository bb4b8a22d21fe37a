/*
 * Serves two SQLite tables in topic.db through a ContentProvider: google_trend holds trend entries
 * and read_google_trend holds read words with timestamps. Query, insert, update and delete each
 * first require SignatureWhitelist.isTrustedCaller to pass, then map the URI to a table name,
 * throwing SQLException for any other URI. Each successful write notifies observers through the
 * ContentResolver. A database trigger caps the read table at its 200 newest timestamps.
 */
package jp.co.welrirel.android.environment.catcher.topic;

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

/**
 * トピック記事.
 *
 */
public class TopicProvider extends ContentProvider {

    /**
     * Path "google_trend" maps to code 6 and "read_google_trend" to code 7. Anything else matches
     * NO_MATCH and is rejected by the switch in each method.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.topic", "google_trend", 6);
        URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.topic", "read_google_trend", 7);
    }

    /**
     * DatabaseHelper.
     *
     */
    private static class TopicDatabaseHelper extends SQLiteOpenHelper {

        public TopicDatabaseHelper(Context context) {
            // Schema version 4. Opening a database with an older version runs onUpgrade.
            super(context, "topic.db", null, 4);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _index, word, word_kana, traffic, pub_date and UPDATE_MILLIS are NOT NULL, so
            // inserts lacking any of them fail. The news and description columns are optional.
            db.execSQL("create table google_trend (_index"
                    + " INTEGER NOT NULL," + // _INDEX
                    "word TEXT NOT NULL," + // 検索ワード
                    "word_kana TEXT NOT NULL," + // 検索ワード（ふりがな）
                    "traffic TEXT NOT NULL," + // トラフィック
                    "description TEXT," + // 説明文
                    "pub_date INTEGER NOT NULL," + // 更新時間
                    "news_title1 TEXT," + // ニュースタイトル１
                    "news_url1 TEXT," + // ニュースＵＲＬ１
                    "news_source1 TEXT," + // ソース１
                    "news_title2 TEXT," + // ニュースタイトル２
                    "news_url2 TEXT," + // ニュースＵＲＬ２
                    "news_source2 TEXT," + // ソース２
                    "UPDATE_MILLIS INTEGER NOT NULL" + // 更新時刻
                    ")");

            db.execSQL("create table read_google_trend (" +
                    "word TEXT NOT NULL," + // 検索ワード
                    "TIMESTAMP INTEGER)");

            // After each insert, rows older than the 200th-newest timestamp (OFFSET 199) are
            // deleted. With 201 distinct timestamps, the oldest row goes and 200 remain. With
            // fewer than 200 rows, the subquery yields NULL and nothing is deleted. Rows tied with
            // the 200th timestamp are kept.
            db.execSQL("CREATE TRIGGER TOTAL_DISTANCE_LIMIT_TRIGGER" +
                    " AFTER INSERT ON read_google_trend" +
                    " BEGIN " +
                    "DELETE  FROM read_google_trend" +
                    " WHERE TIMESTAMP <  " +
                    "(SELECT TIMESTAMP" +
                    " FROM read_google_trend" +
                    " ORDER BY TIMESTAMP DESC" +
                    " LIMIT 1 OFFSET 199); " +
                    "END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the old tables (readcount only when coming from version 3) and
            // recreates the schema through onCreate, so no stored rows survive an upgrade.
            if (oldVersion <= 3) {
                db.execSQL("drop table topic;");
                if (oldVersion == 3) {
                    db.execSQL("drop table readcount;");
                }
            } else {
                db.execSQL("drop table google_trend;");
                db.execSQL("drop table read_google_trend;");
            }
            onCreate(db);
        }
    }

    private TopicDatabaseHelper dbHelper;

    /**
     * 引数のUriとwhere句に一致したレコードを削除.
     * @param uri Uri
     * @param whereClause where句
     * @param whereArgs where句の引数
     * @return 件数
     */
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {

        String tableName;

        // The caller check runs before the URI is examined, so an untrusted caller gets
        // SecurityException even for an invalid URI.
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (URI_MATCHER.match(uri)) {
            case 6:
                tableName = "google_trend";
                break;
            case 7:
                tableName = "read_google_trend";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null whereClause deletes every row of the table.
        int count = db.delete(tableName, whereClause, whereArgs);

        // The original URI is notified even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * MIMEタイプを返す.
     * @param uri Uri
     * @return MIMEタイプ
     */
    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI, including ones the other methods reject.
        return "vnd.android.cursor.dir/vnd.emopar.topic";
    }

    /**
     * 固有のUri付きでレコードを挿入する.
     *
     * @param uri Uri
     * @param initialValues 挿入するレコードのデータ
     * @return レコードの付加された Uri
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName;

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (URI_MATCHER.match(uri)) {
            case 6:
                tableName = "google_trend";
                break;
            case 7:
                tableName = "read_google_trend";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        // insert returns -1 on failure. On success, the row id is appended to the request URI, for
        // example id 12 gives .../google_trend/12.
        long id = db.insert(tableName, null, initialValues);

        // 登録されたかどうかの確認.
        if (id > 0) {
            Uri returnUri = Uri.withAppendedPath(uri, String.valueOf(id));
            // Observers are notified with the row URI, not the table URI used by update and
            // delete.
            getContext().getContentResolver().notifyChange(returnUri, null);
            return returnUri;
        } else {
            throw new SQLException("Faild to insert " + uri + " " + initialValues);
        }
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; it is opened or created on the first
        // get*Database call.
        dbHelper = new TopicDatabaseHelper(getContext());
        return true;
    }

    /**
     * レコードを検索する.
     * @param uri Uri
     * @param projection 取得するカラム
     * @param selection 検索条件
     * @param selectionArgs 検索条件に対する実引数
     * @param sortOrder レコードの並び順
     * @return 検索結果.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (URI_MATCHER.match(uri)) {
            case 6:
                qb.setTables("google_trend");
                break;
            case 7:
                qb.setTables("read_google_trend");
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A null projection returns all columns of the selected table.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Uriとwhere句からレコードを更新する.
     * @param uri Uri
     * @param values 設定する値
     * @param whereClause where句
     * @param whereArgs where句の引数
     * @return 件数
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        String tableName;

        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        switch (URI_MATCHER.match(uri)) {
            case 6:
                tableName = "google_trend";
                break;
            case 7:
                tableName = "read_google_trend";
                break;
            default:
                throw new SQLException("Invalid URI. " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(tableName, values, whereClause, whereArgs);

        // As with delete, observers are notified even when zero rows changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
