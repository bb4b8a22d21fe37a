/*
 * Serves news data from a SQLite database with five tables to callers accepted by
 * SignatureWhitelist. Query, insert, update and delete each throw SecurityException for other
 * callers. Each of these calls maps the URI path through uriMatcher to a table name and throws
 * SQLException for any other path. Insert also accepts three control paths, "transaction",
 * "commit" and "rollback", which open and close a transaction on the helper's writable database.
 * These must be used in order: open it first, insert rows, then commit or roll back. Writes notify
 * observers of the changed URI.
 */
package jp.co.welrirel.android.environment.catcher.news;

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

public class NewsProvider extends ContentProvider {

	/**
	 * Holds schema version 17; any upgrade drops the tables and rebuilds them empty.
	 */
	public static class NewsDbHelper extends SQLiteOpenHelper {
		// Keeps only the latest 50 hot_vector rows.
		private static String hotVectorTriggerSql = "CREATE TRIGGER hot_vector"
			+ " AFTER INSERT"
			+ " ON hot_vector"
			+ " BEGIN"
			+ " DELETE "
			+ " FROM hot_vector"
			+ " WHERE hot_vector_id < "
			+ " (SELECT hot_vector_id"
			+ " FROM hot_vector"
			+ " ORDER BY hot_vector_id DESC"
		    + " LIMIT 1 OFFSET 49);"
			+ " END";


		public NewsDbHelper(Context context) {
			super(context, "news.db", null, 17);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// NEWS_ID is the primary key, so inserting a duplicate id fails and insert() throws
			// SQLException.
			db.execSQL("create table news ("
				 + "NEWS_ID text primary key,"
				 + "TITLE text,"
				 + "SHORT_TITLE text,"
				 + "CATEGORY integer,"
				 + "LINK text,"
				 + "SPEAK_PREWORD text,"
				 + "PREWORD text,"
				 + "PREWORD_PARTS text,"
				 + "SPEAK_PREWORD_2ND text,"
				 + "PREWORD_2ND text,"
				 + "PREWORD_PARTS_2ND text,"
				 + "SPEAK_TITLE text,"
				 + "SPEAK_SUMMARY text,"
				 + "WORD_TYPE integer,"
				 + "UPDATEDATE text,"
				 + "UPDATEMILLIS integer,"
				 + "READ_FLAG integer,"
				 + "USER_INTEREST integer,"
				 + "SPEAK_USER_INTEREST text,"
				 + "CROSS_TOPIC_CATEGORY integer,"
				 + "provider text,"
				 + "vender text,"
				 + "related text,"
				 + "word_popularity integer,"
				 + "embedding text)");
			db.execSQL("create table category ("
				 + "ID integer primary key,"
				 + "CATEGORY_NAME text)");
			// Keyword rows have no key, so the same word can be stored more than once for a news
			// item.
			db.execSQL("create table keyword ("
				 + "NEWS_ID text not null,"
				 + "WORD text not null," + "TYPE integer not null,"
				 + "WEIGHT integer)");
			db.execSQL("create table view_keyword ("
				 + "WORD text not null,"
				 + "COUNT integer not null,"
				 + "UPDATEMILLIS integer not null)");
			db.execSQL("create table hot_vector ("
				 + "hot_vector_id text not null,"
				 + "news_id_list text not null,"
				 + "COUNT integer not null,"
				 + "embedding text not null,"
				 + "UPDATEMILLIS integer not null)");
			db.execSQL(hotVectorTriggerSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
			db.execSQL("drop table news;");
			db.execSQL("drop table category;");
			// These tables exist only in schemas from versions 2, 8 and 16 on, and a plain "drop
			// table" on a missing table fails, so each drop is guarded by the old version.
			if (oldVersion >= 2) {
			    db.execSQL("drop table keyword;");
			}
			if (oldVersion >= 8) {
			    db.execSQL("drop table view_keyword;");
			}
			if (oldVersion >= 16) {
			    db.execSQL("drop table hot_vector;");
			}
			// Recreates the full schema, including the hot_vector trigger; all earlier data is
			// gone.
			onCreate(db);
		}
	}

	private NewsDbHelper dbHelper;
	/**
	 * Filled once in the static block at the end of the class and shared by all instances.
	 */
	private static final UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		dbHelper = new NewsDbHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		String table;

		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}

		// The control codes 3 to 5 are not valid here and end in the SQLException branch.
		switch (uriMatcher.match(uri)) {
			case 1:
				table = "news";
				break;
			case 2:
				table = "category";
				break;
			case 6:
				table = "keyword";
				break;
			case 7:
				table = "view_keyword";
				break;
			case 8:
				table = "hot_vector";
				break;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(table, where, selectionArgs);

		// Observers are notified with the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.emopar.news";
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table;
		long insertId;

		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}

		switch (uriMatcher.match(uri)) {
			case 1:
				table = "news";
				break;
			case 2:
				table = "category";
				break;
			case 6:
				table = "keyword";
				break;
			case 7:
				table = "view_keyword";
				break;
			case 8:
				table = "hot_vector";
				break;
			// Opens a transaction that stays open until a "commit" or "rollback" insert ends it;
			// nothing is inserted and null is returned.
			case 3:
				db.beginTransactionNonExclusive();
				return null;
			case 4:
				// Marking the transaction successful before ending it makes endTransaction commit.
				db.setTransactionSuccessful();
				db.endTransaction();
				return null;
			case 5:
				// Ending without marking success rolls the transaction back.
				db.endTransaction();
				return null;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}

		Uri resultUri;
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. For example, row id 12
		// on the news URI gives a result URI ending in "news/12".
		insertId = db.insert(table, null, contentvalues);
		if (insertId > 0) {
			resultUri = Uri.withAppendedPath(uri, String.valueOf(insertId));
		} else {
			throw new SQLException("Faild to insert "
				+ uri + " " + contentvalues);
		}

		// The notification uses the URI of the new row, not the table URI.
		getContext().getContentResolver().notifyChange(resultUri, null);
		return resultUri;
	}

	@Override
	public Cursor query(Uri uri,
			String[] projection, String s,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String table;

		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}

		switch (uriMatcher.match(uri)) {
			case 1:
				table = "news";
				break;
			case 2:
				table = "category";
				break;
			case 6:
				table = "keyword";
				break;
			case 7:
				table = "view_keyword";
				break;
			case 8:
				table = "hot_vector";
				break;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}

		builder.setTables(table);
		// Group-by and having are always null; the selection and sort order come straight from the
		// caller.
		Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection,
										s, selectionArgs, null, null, sort);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues,
			String s, String[] selectionArgs) {
		String table;

		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}

		switch (uriMatcher.match(uri)) {
			case 1:
				table = "news";
				break;
			case 2:
				table = "category";
				break;
			case 6:
				table = "keyword";
				break;
			case 7:
				table = "view_keyword";
				break;
			case 8:
				table = "hot_vector";
				break;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(table, contentvalues, s, selectionArgs);
		// As with delete, observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	static {
		// Unmatched paths return NO_MATCH, which reaches the default branches; codes 1, 2 and 6 to
		// 8 are tables, and 3 to 5 are insert-only control paths.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "news", 1);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "category", 2);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "transaction", 3);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "commit", 4);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "rollback", 5);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "keyword", 6);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "view_keyword", 7);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.news", "hot_vector", 8);
	}

}
