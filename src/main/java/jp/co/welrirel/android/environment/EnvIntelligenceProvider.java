/*
 * Exposes the environment database's tables as a ContentProvider. Each request URI under one
 * authority is matched to a numeric code that picks a table, and the operation runs on the
 * database from EnvironmentDbHelper. Query, insert, update and delete each first call
 * SignatureWhitelist.isTrustedCaller and throw SecurityException when it returns false. HabitType
 * and ClockType can only be read, and an unmatched URI throws SQLException in all four operations.
 * Delete, update and successful inserts notify observers through the ContentResolver.
 */
package jp.co.welrirel.android.environment;

import signature.SignatureWhitelist;

import app.device2.EnvironmentDbHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/*
environment用の各テーブルへのContentProvider
*/
public class EnvIntelligenceProvider extends ContentProvider {
	// マッチャー
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);	

	static {
        // Codes 1 to 13 map path segments to tables, and every switch below reuses the same
        // numbers. Adding a table therefore needs a new code here and a case in each of query,
        // insert, update and delete. Paths match exactly and case-sensitively, so AlarmHistory
        // must be requested with its capitals, and a trailing segment such as habithistory/5
        // matches nothing.
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"habithistory", 
				1);
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"habitsummary", 
				2);
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"dayhabit", 
				3);
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"habittype", 
				4);
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"clocktype", 
				5);	
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"homes", 
				6);	
        uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"visits", 
				7);	
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"scenariohistory", 
				8);
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment", 
				"locationpoint",
				9);
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment",
				"habitfromuser",
				10);
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment",
				"holidayfromuser",
				11);
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment",
				"prefvisit",
				12);

		// アラーム履歴
		uriMatcher.addURI(
				"jp.co.welrirel.android.emopar.provider.environment",
				"AlarmHistory",
				13);
	}

	// SQLiteOPENヘルパ
	private EnvironmentDbHelper dbHelper;

	
	/**
	 * 
	 * 読み取り用データベース取得
	 * 
	 * @return　readableDB
	 * @see android.database.sqlite.SQLiteOpenHelper#getReadableDatabase() 
	 * 
	 */
    public SQLiteDatabase getReadableDb(){
    	// Valid only after onCreate has set dbHelper.
    	return dbHelper.getReadableDatabase();
    }	
	
	/**
	 * 書き込み可能なデータベース取得
	 * 
	 * @return db
	 * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
	 * 
	 */
    public SQLiteDatabase getWritableDb(){
    	return dbHelper.getWritableDatabase();
    }
    
	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		// The caller check runs before URI matching, so a refused caller gets SecurityException
		// even for an unknown URI.
		if(!SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
			throw new SecurityException();
		}

		SQLiteDatabase sqlDB;
		int reCode;
		
		// where and selectionArgs are passed through unchanged. Per SQLiteDatabase.delete, a null
		// where deletes every row of the chosen table.
		switch(uriMatcher.match(uri)){
		
		// 履歴一覧テーブルに対する操作
		case 1: 
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("HabitHistory", where, selectionArgs);
			break;
		// 集計テーブルに対する操作	
		case 2: 
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("HabitSummary", where, selectionArgs);
			break;
		// 日ごとの集計テーブルに対する操作	
		case 3: 
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("DayHabit", where, selectionArgs);
			break;

		// 行動タイプテーブルに対する操作	
		case 4: 
			// HabitType and ClockType are read-only through this provider. The exception is thrown
			// before any row is touched or any notification is sent.
			throw new SQLException("HabitType cannot delete. ");

		// 時間帯タイプテーブルに対する操作
		case 5: 
			throw new SQLException("ClockType cannot delete. ");
		// 自宅判定結果テーブルに対する操作
		case 6:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("Home", where, selectionArgs);
			break;
			
		// 訪問先判定結果テーブルに対する操作
		case 7:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("Visit", where, selectionArgs);
			break;
			
		// シナリオ履歴テーブルに対する操作
		case 8:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("ScenarioHistory", where, selectionArgs);
			break;

		// 位置情報測位点データベースに対する操作
		case 9:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("locationpoint", where, selectionArgs);
			break;
		// 行動データベースに対する操作 職場・自宅の登録での使用想定
		case 10:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("HabitFromUser", where, selectionArgs);
			break;

		// 休日データベースに対する操作 休日の登録としての使用想定
		case 11:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("HolidayFromUser", where, selectionArgs);
			break;

		// 都道府県移動判定結果テーブルに対する操作
		case 12:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("PrefVisit", where, selectionArgs);
			break;

		// アラーム履歴テーブルに対する操作
		case 13:
			sqlDB = getWritableDb();
			reCode = sqlDB.delete("AlarmHistory", where, selectionArgs);
			break;

			
		// マッチしないWhere句だったら	
		default: 
			throw new SQLException("Invalid URI. " + uri);
		}
		
		// uriが変化したことを通知
		Context con =getContext(); 
		// Observers of the request URI are notified even when no row was deleted.
		if(con!=null){
			con.getContentResolver().notifyChange(uri, null);
		}
		return reCode;
	}

	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// Returns the same item MIME type for every URI, including ones the matcher rejects. No
		// caller check is made here.
		return "vnd.android.cursor.item/vnd.emopar.environmentintelligence";
	}
	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if(!SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
			throw new SecurityException();
		}

		// switch文分岐のための変数
		SQLiteDatabase sqlDB;

		// insertに帰すべきID
		long iD;
		
		switch(uriMatcher.match(uri)){
		
		// 履歴一覧テーブルに対する操作
		case 1: 
			sqlDB = getWritableDb();
			iD = sqlDB.insert("HabitHistory",null,values);
			break;
			
		// 集計値テーブルに対する操作
		case 2: 
			sqlDB = getWritableDb();
			iD = sqlDB.insert("HabitSummary", null, values);
			break;
			
		// 日ごと集計値テーブルに対する操作
		case 3: 
			sqlDB = getWritableDb();
			iD = sqlDB.insert("DayHabit", null, values);
			break;
			
		// 行動タイプテーブルに対する操作
		case 4:
			throw new SQLException("HabitType cannot insert.");

		// 時間帯タイプテーブルに対する操作
		case 5: 
			throw new SQLException("ClockType cannot insert.");

		// 自宅判定結果テーブルに対する操作
		case 6: 
			sqlDB = getWritableDb();
			iD = sqlDB.insert("Home", null, values);
			break;

		// 訪問先判定結果テーブルに対する操作
		case 7:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("Visit", null, values);			
			break;
			
		// シナリオ履歴テーブルに対する操作
		case 8:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("ScenarioHistory", null, values);			
			break;

		// 位置情報測位点データベースに対する操作
		case 9:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("locationpoint", null, values);
			break;

		// 行動データベースに対する操作 職場・自宅の登録での使用想定
		case 10:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("HabitFromUser",null,values);
			break;

		// 休日データベースに対する操作 休日の登録としての使用想定
		case 11:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("HolidayFromUser",null,values);
			break;

		// 都道府県移動判定結果テーブルに対する操作
		case 12:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("PrefVisit",null,values);
			break;

		// アラーム履歴テーブルに対する操作
		case 13:
			sqlDB = getWritableDb();
			iD = sqlDB.insert("AlarmHistory",null,values);
			break;

		// マッチしないWhere句だったら		
		default: 
			throw new SQLException("Invalid URI. " + uri);
		}
			
		// SQLiteDatabase.insert returns the new row ID, or -1 on error, so any result not above 0
		// becomes an SQLException. For example, row 42 inserted into habithistory returns the
		// request URI with /42 appended. That URI does not match any pattern here, so it cannot be
		// passed back to query, update or delete.
		if(iD > 0){
			Uri insertUri = Uri.withAppendedPath(uri, String.valueOf(iD));
			// データベースの内容が変化したことをUriに通知
			Context con =getContext(); 
			if(con!=null){
				con.getContentResolver().notifyChange(insertUri, null);
			}
			return insertUri;
		}
		
		throw new SQLException("Faild to insert " + uri + " " + values);
	}

	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// dbHelper is set here and later used by getReadableDb and getWritableDb. Per
		// SQLiteOpenHelper, the database itself is opened only when one of those is first called.
		dbHelper = EnvironmentDbHelper.getInstance(getContext());
		return true;
	}
	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// クエリービルダー
		SQLiteQueryBuilder sqLiterBuilder = new SQLiteQueryBuilder();

		// cursorの定義
		Cursor cursor = null;

		if(!SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
			throw new SecurityException();
		}
		
		// Each case sets a single table on a fresh builder, so queries never join tables. groupBy
		// and having are always null, while projection, selection and sortOrder pass through
		// unchanged.
		switch(uriMatcher.match(uri)){
	
		// 履歴一覧テーブルに対する操作
		case 1:
			sqLiterBuilder.setTables("HabitHistory");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// 集計テーブルに対する操作
		case 2:
			sqLiterBuilder.setTables("HabitSummary");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// 日ごとの集計テーブルに対する操作
		case 3:
			sqLiterBuilder.setTables("DayHabit");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// 行動タイプテーブルに対する操作
		case 4:
			sqLiterBuilder.setTables("HabitType");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// 時間帯タイプテーブルに対する操作
		case 5:
			sqLiterBuilder.setTables("ClockType");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// 自宅判定結果テーブルに対する操作
		case 6:
			sqLiterBuilder.setTables("Home");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
			
		// 訪問先判定テーブルに対する操作
		case 7:
			sqLiterBuilder.setTables("Visit");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// シナリオ履歴テーブルに対する操作
		case 8:
			sqLiterBuilder.setTables("ScenarioHistory");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// 位置情報測位点テーブルに対する操作
		case 9:
			sqLiterBuilder.setTables("locationpoint");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// 行動データベースに対する操作
		case 10:
			sqLiterBuilder.setTables("HabitFromUser");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// 休日データベースに対する操作
		case 11:
			sqLiterBuilder.setTables("HolidayFromUser");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// 都道府県移動判定結果テーブルに対する操作
		case 12:
			sqLiterBuilder.setTables("PrefVisit");
			cursor = sqLiterBuilder.query(getReadableDb(), projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// アラーム履歴テーブルに対する操作
		case 13:
			sqLiterBuilder.setTables("AlarmHistory");
			cursor = sqLiterBuilder.query(getReadableDb(),projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// マッチしないWhere句だったら	
		default: 
			
			throw new SQLException("Invalid URI. " + uri);
		}// switch
		
		return cursor;
	}// query

	/*
	 *  (非 Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		if(!SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
			throw new SecurityException();
		}

		SQLiteDatabase sqlDB;
		int count;
		
		// values, where and selectionArgs pass straight to SQLiteDatabase.update, where a null
		// where updates every row of the table.
		switch(uriMatcher.match(uri)){
		
		// 履歴一覧テーブルに対する操作
		case 1:
			sqlDB = getWritableDb();
			count = sqlDB.update("HabitHistory",values,where,selectionArgs);
			break;

		// 集計テーブルに対する操作
		case 2:
			sqlDB = getWritableDb();
			count = sqlDB.update("HabitSummary",values,where,selectionArgs);
			break;
		
		// 日ごとの集計テーブルに対する操作
		case 3:
			sqlDB = getWritableDb();
			count = sqlDB.update("DayHabit",values,where,selectionArgs);
			break;
			
		// 行動タイプテーブルに対する操作
		case 4:
			throw new SQLException("HabitType is not allow update.");
			
		// 時間帯タイプテーブルに対する操作
		case 5:
			throw new SQLException("ClockType is not allow update.");

		// 自宅判定結果テーブルに対する操作
		case 6:
			sqlDB = getWritableDb();
			count = sqlDB.update("Home",values,where,selectionArgs);
			break;

		// 訪問先判定結果テーブルに対する操作
		case 7:
			sqlDB = getWritableDb();
			count = sqlDB.update("Visit",values,where,selectionArgs);
			break;
			
		// シナリオ履歴テーブルに対する操作
		case 8:
			sqlDB = getWritableDb();
			count = sqlDB.update("ScenarioHistory",values,where,selectionArgs);
			break;
			
		// 位置情報測位点テーブルに対する操作
		case 9:
			sqlDB = getWritableDb();
			count = sqlDB.update("locationpoint",values,where,selectionArgs);
			break;
		// 行動テーブルに対する操作
		case 10:
			sqlDB = getWritableDb();
			count = sqlDB.update("HabitFromUser",values,where,selectionArgs);
			break;
			
		// 休日テーブルに対する操作
		case 11:
			sqlDB = getWritableDb();
			count = sqlDB.update("HolidayFromUser",values,where,selectionArgs);
			break;

		// 都道府県移動判定結果テーブルに対する操作
		case 12:
			sqlDB = getWritableDb();
			count = sqlDB.update("PrefVisit", values, where, selectionArgs);
			break;

		// アラーム履歴テーブルに対する操作
		case 13:
			sqlDB = getWritableDb();
			count = sqlDB.update("AlarmHistory", values, where, selectionArgs);
			break;

		// マッチしないWhere句だったら
		default: throw new SQLException("Invalid URI. " + uri);
		}
		// uriが変化したことを通知
		Context con =getContext(); 
		// As in delete, the notification goes out for the request URI even when count is 0.
		if(con!=null){
			con.getContentResolver().notifyChange(uri, null);
		}
		return count;
	}// update method
}// provider
