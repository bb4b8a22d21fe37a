/*
 * Serves two SQLite tables, cinema rows and per-id read counts, through a content provider backed
 * by cinema.db. Incoming URIs are matched under one authority to a table code. Query, insert,
 * update and delete each check the caller with SignatureWhitelist and throw SecurityException if
 * it is not accepted. Writes notify ContentResolver observers. The rollback path is accepted only
 * by insert, where it ends an open transaction instead of storing anything.
 */
package jp.co.welrirel.android.environment.catcher.cinema;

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
 *	映画情報を保持するProvider。
 */
public class CinemaProvider extends ContentProvider {

	/**
	 *	映画情報の読み込み回数を保持するテーブル名。
	 */
	public static final String TABLE_NAME_READ = "readcount"; // 読み込み回数
	/**
	 * 	映画情報を保持するテーブル名。
	 */
	public static final String TABLE_NAME = "cinema";
	/**
	 * 	URIMatcherで判別する際に使用。トランザクションを終了する。
	 */
	private static final int ROLLBACK = 4;
	// 映画情報
	private static final int CINEMA = 1;
	private static final int READ = 5; // 回数読み込み

	/**
	 * Maps the cinema, rollback and readcount paths to CINEMA, ROLLBACK and READ. Any other URI
	 * gives NO_MATCH and falls to the default branch, which throws SQLException.
	 */
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.cinema", "cinema", CINEMA);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.cinema", "rollback",ROLLBACK);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.cinema", "readcount", READ);
	}

    private static class CinemaDbHelper extends SQLiteOpenHelper {

    	private static final int DB_VERSION = 2;

    	//映画のデータベースファイル名
    	private static final String DB_NAME = TABLE_NAME + ".db";

    	public CinemaDbHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION);
    	}

    	@Override
		public void onCreate(SQLiteDatabase db) {
            // Both tables use CINEMAID as an integer primary key, so each holds at most one row
            // per id. Inserting a duplicate makes db.insert return -1, which insert turns into an
            // SQLException.
            db.execSQL("create table cinema (CINEMAID integer primary key,"
					+ "TITLE text,"
            		+ "TITLE_READ text,"
					+ "UPDATE_MILLIS integer,"
					+ "START integer,"
					+ "RANKING integer," 
            		+ "GENRE text," 
            		+ "LINK text," 
            		+ "SCREEN_TIME integer," 
            		+ "MAINCAST_NAME text," 
            		+ "DIRECTOR_NAME text," 
            		+ "YEAR integer," 
            		+ "SCHEDULE_FLG boolean)");

              // 回数計測 TABLE
            db.execSQL("create table " + TABLE_NAME_READ + " (CINEMAID integer primary key,"
                       + "COUNT integer default 1,"
                       + "TIMESTAMP integer)");

    	}

    	/**
    	 * Any version change drops both tables and recreates them, so stored cinema rows and read
    	 * counts are lost.
    	 */
    	@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		db.execSQL("drop table " + TABLE_NAME + ";");
    		db.execSQL("drop table "+ TABLE_NAME_READ + ";");
    		onCreate(db);
    	}
    }

    /**
     * Assigned in onCreate. The helper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private CinemaDbHelper dbHelper;

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
    	if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
        }
    	String table = null;
    	switch (uriMatcher.match(uri)) {
		case CINEMA:
			table = TABLE_NAME;
			break;
		case READ:
			table = TABLE_NAME_READ;
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(table, selection, selectionArgs);
        Context context = getContext();
        // Observers are notified on the request URI even when count is zero.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
	public String getType(Uri uri) {
        // Returns the same directory MIME type for every URI, including ones the matcher rejects.
        return "vnd.android.cursor.dir/vnd.emopar.cinema";
    }

    @Override
	public Uri insert(Uri uri, ContentValues values) {
        String table = null;

        SQLiteDatabase db =  dbHelper.getWritableDatabase();
        if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
        }
        switch (uriMatcher.match(uri)) {
		case CINEMA:
			table = TABLE_NAME;
			break;
		// Inserting to rollback stores nothing. It ends the pending transaction, if any, on the
		// writable database and returns null without any change notification.
		case ROLLBACK:
			// Calling endTransaction without setTransactionSuccessful discards the changes made in
			// that transaction.
			if (db.inTransaction()) {
				db.endTransaction(); // ロールバック
			}
			return null;
		case READ:
			table = TABLE_NAME_READ;
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}

        long id = db.insert(table, null, values);
        // db.insert returns -1 on failure, so any non-positive id falls through to the
        // SQLException below.
        if (id > 0) {
            // For example, id 42 inserted via the cinema URI yields that URI plus "/42". Observers
            // are notified on this row URI rather than the table URI.
            Uri rowUri = Uri.withAppendedPath(uri, String.valueOf(id));
            Context context = getContext();
            context.getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Faild to insert "
                                + uri
                                + " "
                                + values);
    }

    @Override
	public boolean onCreate() {
        dbHelper  = new CinemaDbHelper(getContext());
        // Returning true reports a successful load; no database is opened at this point.
        return true;
    }

    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = null;
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
        }
        switch (uriMatcher.match(uri)) {
		case CINEMA:
			table = TABLE_NAME;
			break;
		case READ:
			table = TABLE_NAME_READ;
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}
        qb.setTables(table);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Projection, selection, arguments and sort order pass straight through from the caller,
        // with no grouping or having clause.
        Cursor cursor = qb.query(db, projection, selection,
                                 selectionArgs,null,null, sortOrder);
        return cursor;
    }

    @Override
	public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
      	if(!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
        }
    	String table = null;
    	switch (uriMatcher.match(uri)) {
		case CINEMA:
			table = TABLE_NAME;
			break;
		case READ:
			table = TABLE_NAME_READ;
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);
        Context context = getContext();
        // As in delete, observers are notified on the request URI regardless of how many rows
        // changed.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }
}
