/*
 * Static helpers store and read network traffic samples at NetworkUsage.URI, each row holding a
 * TRAFFIC amount and a TIMESTAMP in milliseconds. Callers insert samples, read the newest one, sum
 * or count samples in a timestamp range, and purge rows older than a year. Each method returns
 * early with nothing, 0 or null when the context is null.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.NetworkUsage;
import jp.co.welrirel.android.environment.db.data.NetworkUsageData;

public abstract class NetworkUsageRepository {
	/**
	 * 最近 1 年以前の通信量データを削除する
	 * @param context
	 */
	public static void clearOldTraffic(Context context) {
		if (context == null) return;
		
		ContentResolver resolver = context.getContentResolver();
		// TIMESTAMP is divided by 1000 to give seconds for SQLite's unixepoch modifier, and local
		// calendar dates are compared, so whole days before midnight 365 days ago are removed at
		// once.
		resolver.delete(
			NetworkUsage.URI,
			"date(TIMESTAMP/1000, \'unixepoch\', \'localtime\') < date(\'now\', \'localtime\', \'-365 days\', \'start of day\')",
			null);
		// Observers registered on this URI are told that rows were removed.
		resolver.notifyChange(NetworkUsage.URI, null);
	}
	
	/**
	 * 通信量を集計する
	 * @param context
	 * @param start 開始日時
	 * @param end 終了日時
	 * @return 通信量
	 */
	public static long sumTrafficBetween(Context context, long start, long end) {
		if (context == null) return 0L;
		// start and end are placed straight into the SQL text, and BETWEEN includes both ends; SUM
		// is aliased to sum so the column can be found by name.
		Cursor cursor = context
			.getContentResolver()
			.query(NetworkUsage.URI,
				new String[] { "SUM(TRAFFIC) AS sum" },
				"TIMESTAMP BETWEEN " + start + " AND " + end,
				null,
				null);
		if (cursor == null) return 0L;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0L;
		}
		
		long result = 0L;
		// If the sum column is missing, getColumnIndexOrThrow throws and the result stays 0.
		try {
			result = cursor.getLong(cursor.getColumnIndexOrThrow("sum"));
		} catch (IllegalArgumentException e) {
			// ignore
		}
		cursor.close();
		return result;
	}
	
	/**
	 * 最新の通信量データを取得する
	 * @param context
	 * @return 通信量データ
	 */
	public static NetworkUsageData getLatestUsage(Context context) {
		if (context == null) return null;
		Cursor cursor = context
			.getContentResolver()
			.query(NetworkUsage.URI,
				new String[] { "TRAFFIC", "TIMESTAMP" },
				null,
				null,
				"TIMESTAMP DESC LIMIT 1");
		if (cursor == null) return null;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		long traffic = cursor.getLong(cursor.getColumnIndex("TRAFFIC"));
		long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
		NetworkUsageData usageData = new NetworkUsageData(traffic, timestamp);
		cursor.close();
		return usageData;
	}
	
	/**
	 * 通信量データのレコード数を取得する
	 * @param context
	 * @param from 開始日時
	 * @param to 終了日時
	 * @return レコード数
	 */
	public static long countUsageBetween(Context context, long from, long to) {
		if (context == null) return 0L;
        // An aggregate COUNT(*) with no GROUP BY yields a single row, which is why the first row
        // is read directly; the descending order does not affect the count.
        Cursor cursor = context
        	.getContentResolver()
        	.query(NetworkUsage.URI,
        		new String[] { "COUNT(*) as count" },
        		"(TIMESTAMP between " + from + " and " + to + ")",
        		null,
        		"TIMESTAMP desc");
        if (cursor == null) return 0L;
        cursor.moveToFirst();
        long result = cursor.getLong(cursor.getColumnIndex("count"));
        cursor.close();
        return result;
	}
	
	/**
	 * 新しい通信量データを登録する
	 * @param context
	 * @param traffic 通信量
	 * @param time タイムスタンプ
	 */
	public static void insertUsage(Context context, long traffic, long time) {
		if (context == null) return;
		ContentValues contentValues = new ContentValues();
		contentValues.put("TRAFFIC", Long.valueOf(traffic));
		contentValues.put("TIMESTAMP", Long.valueOf(time));
		context.getContentResolver().insert(NetworkUsage.URI, contentValues);
	}
}
