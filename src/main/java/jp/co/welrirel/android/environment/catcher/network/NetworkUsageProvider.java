/*
 * Exposes network-usage rows stored in a SQLite database through the shared SqliteContentProvider
 * base. The subclass supplies only the table name, the content URI, the MIME type and the readable
 * and writable databases from its helper. The helper creates one table holding a traffic amount
 * and a timestamp per row.
 */
package jp.co.welrirel.android.environment.catcher.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;

import jp.co.welrirel.android.environment.db.contact.NetworkUsage;

/**
 * ネットワーク使用量コンテンツプロバイダ
 */
public class NetworkUsageProvider extends SqliteContentProvider {
	private static class NetworkUsageDbHelper extends SQLiteOpenHelper {

		public NetworkUsageDbHelper(Context context) {
			// This is schema version 1 of the "networkusage.db" file.
			super(context, "networkusage.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table networkusage ("
					+ "_id integer primary key,"
					+ "TRAFFIC integer,"
					+ "TIMESTAMP integer"
					+ ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Upgrading drops the table and rebuilds it, so every stored usage row is lost.
			db.execSQL("drop table networkusage;");
			onCreate(db);
		}
	}

	private NetworkUsageDbHelper dbHelper;

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}

	@Override
	public String getTableName() {
		return "networkusage";
	}

	@Override
	public Uri getContentUri() {
		return NetworkUsage.URI;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.emopar.networkusage";
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; SQLiteOpenHelper opens the file, and creates or
		// upgrades it, on the first get*Database call.
		dbHelper = new NetworkUsageDbHelper(getContext());
		return true;
	}
}
