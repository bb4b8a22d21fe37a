/*
 * Serves one SQLite table, shareddata, stored in status.db, through the SqliteContentProvider base
 * class, which receives the table name, content URI, MIME type and database handles from the
 * overrides here. Each row holds a key plus optional text, integer and real values. The nested
 * helper creates the schema on the first open and, when the version number rises, drops the table
 * and rebuilds it empty.
 */
package jp.co.welrirel.android.environment.catcher.shareddata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;

import jp.co.welrirel.android.environment.db.contact.SharedData;

public class SharedDataProvider extends SqliteContentProvider {

    // ---------------------------------------------------------------------
    //  データベース関連実装
    // ---------------------------------------------------------------------
    // ヘルパーObject
    private DatabaseHelper dbHelper;

    // データベースのヘルパー
    private static class DatabaseHelper extends SQLiteOpenHelper {
        // コンストラクタ
        public DatabaseHelper(Context context) {
            // status.dbを作成
            super(context, "status.db", null, 1);
        }

        // データベースが作成されたときの処理
        @Override
        public void onCreate(SQLiteDatabase db) {
            // shareddataテーブル作成用SQLを実行
            StringBuilder bufTrackSQL = new StringBuilder();
            // Resulting schema: an _ID autoincrement primary key, KEY text not null, and nullable
            // VALUE_TEXT, VALUE_INTEGER and VALUE_REAL columns; KEY has no unique constraint, so
            // the same key may appear in several rows.
            bufTrackSQL.append("create table ").append("shareddata").append(" (");
            bufTrackSQL.append("_ID").append(" integer NOT NULL PRIMARY KEY AUTOINCREMENT");
            bufTrackSQL.append(",").append("KEY").append(" text NOT NULL");
            bufTrackSQL.append(",").append("VALUE_TEXT").append(" text");
            bufTrackSQL.append(",").append("VALUE_INTEGER").append(" integer");
            bufTrackSQL.append(",").append("VALUE_REAL").append(" real");
            bufTrackSQL.append(")");
            db.execSQL(bufTrackSQL.toString());
        }

        // データベースのバージョンが上がったときの処理
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // テーブル削除SQLを実行
            db.execSQL("drop table shareddata;");
            // 再作成
            onCreate(db);
        }

    }

    // ---------------------------------------------------------------------
    //  SqliteContentProvider実装
    // ---------------------------------------------------------------------

        /*
         *  テーブル名を返す
         */
        @Override
        public String getTableName() {
            return "shareddata";
        }

        /*
         *  ContentURIを返す
         */
        @Override
        public Uri getContentUri() {
            return SharedData.URI;
        }

        /*
         *  タイプを返す
         */
        @Override
        public String getType(Uri uri) {
            // The same directory MIME type is returned for every URI, whatever its path.
            return "vnd.android.cursor.dir/vnd.environment.shareddata";
        }

        /*
         *  書き込み可能なSQLiteDatabaseを返す
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            // dbHelper is assigned in onCreate, so these accessors rely on it having run;
            // SQLiteOpenHelper opens or creates the file on the first such call.
            return dbHelper.getWritableDatabase();
        }

        /*
         *  読み込み可能なSQLiteDatabaseを返す
         */
        @Override
        public SQLiteDatabase getReadableDatabase() {
            return dbHelper.getReadableDatabase();
        }

        /*
         * ヘルパーのObjectを作成する
         */
        @Override
        public boolean onCreate() {
            boolean ret = true;
            // Constructing the helper does not open the database, so this step stays cheap and
            // always reports success.
            dbHelper = new DatabaseHelper(getContext());
            return ret;
        }
}
