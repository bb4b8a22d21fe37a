/*
 * Exposes a single SQLite table, shakecount, through the SqliteContentProvider base class, which
 * reaches it via the database, table-name and URI getters below. The helper is built in onCreate,
 * so those getters depend on the provider having been created first.
 */
package jp.co.welrirel.android.environment.catcher.handset.shake;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;

import jp.co.welrirel.android.environment.db.contact.ShakeCount;

public class ShakeCountProvider extends SqliteContentProvider {
	private ShakeCountDbHelper dbHelper;

	private static class ShakeCountDbHelper extends SQLiteOpenHelper {
		public ShakeCountDbHelper(Context context) {
			// Database version 1. Raising this number makes SQLiteOpenHelper run onUpgrade.
			super(context, "shakecount.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table shakecount (" +
					"_id integer," +
					"COUNT integer," +
					"TIMESTAMP integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table and recreates it empty, so stored shake counts are lost.
			db.execSQL("drop table shakecount;");
			onCreate(db);
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	@Override
	public String getTableName() {
		return "shakecount";
	}

	@Override
	public Uri getContentUri() {
		return ShakeCount.URI;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}

	@Override
	public String getType(Uri uri) {
		// The same directory MIME type is returned for every URI.
		return "vnd.android.cursor.dir/vnd.emopar.shakecount";
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ShakeCountDbHelper(getContext());
		return true;
	}
}
