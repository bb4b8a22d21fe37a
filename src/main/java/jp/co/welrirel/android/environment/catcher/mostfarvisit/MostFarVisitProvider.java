/*
 * Stores and serves the far-visit records through a content provider over MostFarVisit.db. Six
 * content URIs map one to one onto six tables. insert, update, delete and query each throw
 * SecurityException when SignatureWhitelist.isTrustedCaller returns false, throw SQLException for
 * a URI not in the map, and otherwise pass their arguments straight to SQLiteDatabase. The nested
 * helper creates the tables with two triggers that cap history size, and migrates older schema
 * versions step by step. No method here notifies content observers.
 */
package jp.co.welrirel.android.environment.catcher.mostfarvisit;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;

public class MostFarVisitProvider extends ContentProvider {

	/** DB内のテーブル定義マップ */
	private static HashMap uriTableMap = new HashMap();

	/**
	 * Created in onCreate; every data method opens the database through it.
	 */
	private MostFarVisitDatabaseHelper dbHelper;

	static {
		// Keys are whole Uri objects compared by equals, so only the exact URI matches; a URI with
		// an appended id or a query string finds no table.
		uriTableMap.put(MostFarVisit.URI_ENTIRE_PERIOD, "entire_period");
		uriTableMap.put(MostFarVisit.URI_PAST3MONTH, "past3month");
		uriTableMap.put(MostFarVisit.URI_DAILY, "daily_history");
		uriTableMap.put(MostFarVisit.URI_SPEAK_ENTIRE_PERIOD, "speak_entire_period");
		uriTableMap.put(MostFarVisit.URI_SPEAK_PAST3MONTH, "speak_past3month");
		uriTableMap.put(MostFarVisit.URI_TOTAL_DISTANCE, "total_distance");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// In every data method the caller check comes before the URI lookup.
		if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		// An unknown URI throws before the database is opened.
		String table = (String) uriTableMap.get(uri);
		if (null == table) {
			throw new SQLException("Invalid URI. " + uri);
		}

		// Returns the number of rows removed; a null selection deletes the whole table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 指定されたテーブルのデータを指定された条件で削除(削除件数が返される。)
		return db.delete(table, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// One directory type is returned for every URI without consulting the map, so even unknown
		// URIs get it.
		return "vnd.android.cursor.dir/vnd.emopar.mostFarVisit";
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		String table = (String) uriTableMap.get(uri);
		if (null == table) {
			throw new SQLException("Invalid URI. " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 指定されたテーブルにデータを追加（RowIDが返される）
		long rowId = db.insert(table, null, initialValues);

		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id succeeds; for
		// example, row 7 in past3month returns the request URI with /7 appended.
		if (rowId > 0) {
			return Uri.withAppendedPath(uri, String.valueOf(rowId));
		}
		throw new SQLException("Faild to insert " + uri + " " + initialValues);
	}

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the file; SQLiteOpenHelper opens it on the first
		// get*Database call and runs onCreate or onUpgrade at that point.
		dbHelper = new MostFarVisitDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		String table = (String) uriTableMap.get(uri);
		if (null == table) {
			throw new SQLException("Invalid URI. " + uri);
		}

		// A readable handle is enough here; grouping and having are not offered to callers.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 指定した、テーブル・カラムから、指定した条件で絞り込みを行う。
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		String table = (String) uriTableMap.get(uri);
		if (null == table) {
			throw new SQLException("Invalid URI. " + uri);
		}
		// values and selection go through unchanged, and the number of rows changed is returned.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// テーブルの任意のデータをアップデート
		return db.update(table, values, selection, selectionArgs);
	}

	/*---- 以下、DBヘルパーとDB内のテーブル定義 ----*/

	/**
	 * 遠方到達情報テーブルのデータベースヘルパ
	 *
	 */
	public static class MostFarVisitDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * @param context
		 */
		public MostFarVisitDatabaseHelper(Context context) {
			// Version 6 is the current schema; opening a file with a lower stored version runs
			// onUpgrade with that version as oldVersion.
			super(context, "MostFarVisit.db", null, 6);
		}
		/**
		 * DBの初期化処理
		 * @param db データベース
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 全期間のデータベース
			StringBuilder createTablesb = new StringBuilder();
			// Only entire_period and past3month carry VALUE_DIFF and TIMESTAMP_DIFF; the other
			// four tables share the six-column layout without them.
			createTablesb.append("create table ");
			createTablesb.append( "entire_period" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("VALUE_DIFF");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP_DIFF");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			// Each table gets its own execSQL call, since execSQL runs a single statement.
			db.execSQL(createTablesb.toString());

			// 直近3ヶ月のデータベース
			createTablesb = new StringBuilder();
			createTablesb.append("create table ");
			createTablesb.append( "past3month" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("VALUE_DIFF");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP_DIFF");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			db.execSQL(createTablesb.toString());

			// デイリーデータベース（差分項目なし）
			createTablesb = new StringBuilder();
			createTablesb.append("create table ");
			createTablesb.append( "daily_history" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			// Its trigger, created at the end, keeps 90 rows per TYPE. After each insert it finds
			// the _ID of that TYPE's 90th newest row (OFFSET 89) and deletes older rows of the
			// same TYPE, so the 91st Dir-n insert drops only the oldest Dir-n row.
			db.execSQL(createTablesb.toString());

			// 音声読み上げ通知用の全期間データベース
			createTablesb = new StringBuilder();
			createTablesb.append("create table ");
			createTablesb.append( "speak_entire_period" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			db.execSQL(createTablesb.toString());
			// 音声読み上げ通知用の直近3ヶ月データベース
			createTablesb = new StringBuilder();
			createTablesb.append("create table ");
			createTablesb.append( "speak_past3month" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			db.execSQL(createTablesb.toString());



			// トータルの移動距離を記録する履歴テーブル
			createTablesb = new StringBuilder();
			createTablesb.append("create table ");
			createTablesb.append( "total_distance" );
			createTablesb.append(" (");
			createTablesb.append("_ID");
			createTablesb.append(" integer primary key autoincrement,");
			createTablesb.append("TYPE");
			createTablesb.append(" text,");
			createTablesb.append("VALUE");
			createTablesb.append(" real,");
			createTablesb.append("TIMESTAMP");
			createTablesb.append(" integer,");
			createTablesb.append("LATITUDE");
			createTablesb.append(" real,");
			createTablesb.append("LONGITUDE");
			createTablesb.append(" real)");
			// Its trigger keeps the newest 400 rows: the subquery picks the 400th newest _ID
			// (OFFSET 399) and rows below it are deleted. With fewer than 400 rows the subquery
			// yields NULL and _ID < NULL deletes nothing; with 401 rows only the oldest goes.
			db.execSQL(createTablesb.toString());
			
			/** 最新の400件のみ保持 */
			db.execSQL("CREATE TRIGGER TOTAL_DISTANCE_LIMIT_TRIGGER " +
					"AFTER INSERT ON total_distance " +
					"BEGIN DELETE " +
					" FROM total_distance " +
					"WHERE _ID <  " +
					"(SELECT _ID FROM total_distance ORDER BY _ID DESC LIMIT 1 OFFSET 399); " +
					"END");
			
			/** 種別（方角）ごとに90件までに制限 */
			db.execSQL("CREATE TRIGGER DAILY_HISTORY_LIMIT_TRIGGER " +
					"AFTER INSERT ON daily_history " +
					"BEGIN DELETE " +
					"FROM daily_history " +
					"WHERE TYPE = NEW.TYPE AND _ID <  " +
					"(SELECT _ID FROM daily_history WHERE TYPE = NEW.TYPE ORDER BY _ID DESC LIMIT 1 OFFSET 89); " +
					"END");
		}

		/**
		 * DBのアップグレード処理
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version 1 file is rebuilt: the five tables are dropped with their rows, and
			// onCreate makes all six tables and both triggers.
			if(oldVersion == 1){
				// 既存の全データを破棄
				db.execSQL("drop table " + "entire_period" + ";");
				db.execSQL("drop table " + "past3month" + ";");
				db.execSQL("drop table " + "daily_history" + ";");

				db.execSQL("drop table " + "speak_entire_period" + ";");
				db.execSQL("drop table " + "speak_past3month" + ";");

				// テーブル作成
				onCreate(db);
			}else {
				// バージョン2から: トータルの移動距離を記録する履歴テーブルを追加
				if (oldVersion == 0x02) {
					// The steps below are independent ifs, so each old version takes every step
					// that applies. Version 2 gets this table, the 400-row trigger and the daily
					// trigger; 3 gets both triggers; 4 gets the daily trigger and then a
					// re-created 400-row trigger; 5 gets only the re-creation; 6 gets nothing.
					StringBuilder createTablesb = new StringBuilder();
					createTablesb.append("create table ");
					createTablesb.append( "total_distance" );
					createTablesb.append(" (");
					createTablesb.append("_ID");
					createTablesb.append(" integer primary key autoincrement,");
					createTablesb.append("TYPE");
					createTablesb.append(" text,");
					createTablesb.append("VALUE");
					createTablesb.append(" real,");
					createTablesb.append("TIMESTAMP");
					createTablesb.append(" integer,");
					createTablesb.append("LATITUDE");
					createTablesb.append(" real,");
					createTablesb.append("LONGITUDE");
					createTablesb.append(" real)");
					db.execSQL(createTablesb.toString());
				}
				// バージョン3以前から: トータル移動距離の件数制限トリガーを追加
				if (oldVersion <= 0x03) {
					/** 最新の400件のみ保持 */
					db.execSQL("CREATE TRIGGER TOTAL_DISTANCE_LIMIT_TRIGGER " +
							"AFTER INSERT ON total_distance " +
							"BEGIN DELETE " +
							" FROM total_distance " +
							"WHERE _ID <  " +
							"(SELECT _ID FROM total_distance ORDER BY _ID DESC LIMIT 1 OFFSET 399); " +
							"END");
				}
				// バージョン4以前から: デイリー履歴の件数制限トリガーを追加
				if (oldVersion <= 0x04) {
					/** 種別（方角）ごとに90件までに制限 */
					db.execSQL("CREATE TRIGGER DAILY_HISTORY_LIMIT_TRIGGER " +
							"AFTER INSERT ON daily_history " +
							"BEGIN DELETE " +
							"FROM daily_history " +
							"WHERE TYPE = NEW.TYPE AND _ID <  " +
							"(SELECT _ID FROM daily_history WHERE TYPE = NEW.TYPE ORDER BY _ID DESC LIMIT 1 OFFSET 89); " +
							"END");
				}
				// バージョン4または5から: トータル移動距離の件数制限トリガーを作り直す
				if (0x04 <= oldVersion && oldVersion <= 0x05) {
					// For versions 4 and 5 the 400-row trigger may already exist, and CREATE
					// TRIGGER fails on a name in use, so it is dropped first; IF EXISTS keeps the
					// drop from failing when the trigger is absent.
					db.execSQL("DROP TRIGGER IF EXISTS TOTAL_DISTANCE_LIMIT_TRIGGER;");
					db.execSQL("CREATE TRIGGER TOTAL_DISTANCE_LIMIT_TRIGGER " +
							"AFTER INSERT ON total_distance " +
							"BEGIN DELETE " +
							" FROM total_distance " +
							"WHERE _ID <  " +
							"(SELECT _ID FROM total_distance ORDER BY _ID DESC LIMIT 1 OFFSET 399); " +
							"END");
				}
			}
		}
	}

}
