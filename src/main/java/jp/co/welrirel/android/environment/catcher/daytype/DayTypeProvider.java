/*
 * Supplies the SqliteContentProvider base with the database, content URI and table name for stored
 * day type results. The helper creates the daytype_result table along with a trigger that keeps
 * only the newest 100 rows. Upgrades drop and recreate the table.
 */
package jp.co.welrirel.android.environment.catcher.daytype;

import app.db.DayTypeResultUris;

import app.renrino.SqliteContentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 *	日の種類の判定結果を保持するProvider。
 */
public class DayTypeProvider extends SqliteContentProvider{
	
	/**
	 * Created in onCreate. Both database getters delegate to it, and the helper opens the file on
	 * first use.
	 */
	private DayTypeDbHelper dbHelper;
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
    	return dbHelper.getReadableDatabase();
    }

    @Override
	public SQLiteDatabase getWritableDatabase() {
    	return dbHelper.getWritableDatabase();
	}

	@Override
	public Uri getContentUri() {
		return DayTypeResultUris.dayTypeResultUri;
	}

	@Override
	public String getTableName() {
		return "daytype_result";
	}

	public static class DayTypeDbHelper extends SQLiteOpenHelper {

    	private static final int DB_VERSION = 2;

    	//日の種類の判定結果のデータベースファイル名
    	private static final String DB_NAME = "daytype_result.db";

    	public DayTypeDbHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION);
    	}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// After each insert, the trigger finds the 100th highest _id (OFFSET 99) and deletes
			// every lower id. For example, with ids 1 to 101, the cutoff is 2, so id 1 is removed.
			// With fewer than 100 rows the subquery yields NULL and nothing is deleted.
			// AUTOINCREMENT keeps ids rising, so order by _id follows insertion order.
			db.execSQL("CREATE TABLE daytype_result ("
	            		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "target_day INTEGER,"
						+ "predict_day INTEGER,"
						+ "day_type TEXT,"
						+ "result TEXT,"
						+ "timestamp INTEGER"
						+ ")");
			// 最新100件を超えた古い行を削除する
			db.execSQL("CREATE TRIGGER DAYTYPE_LIMIT_TRIGGER AFTER INSERT " +
					"ON daytype_result " +
					"BEGIN DELETE " +
					" FROM daytype_result " +
					"WHERE _id <  " +
					"(SELECT _id" +
					" FROM daytype_result" +
					" ORDER BY _id DESC LIMIT 1 OFFSET 99); " +
					"END");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored results.
			db.execSQL("drop table daytype_result;");
			onCreate(db);
		}
    }

	@Override
	public String getType(Uri uri) {
		// Returns the same directory MIME type for every URI.
		return "vnd.android.cursor.dir/vnd.emopar.daytype";
	}

	@Override
	public boolean onCreate() {
        dbHelper  = new DayTypeDbHelper(getContext());
        return true;
	}
}
