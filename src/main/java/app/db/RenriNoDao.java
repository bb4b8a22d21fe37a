/*
 * Stores and reads stay-visit records (coordinates plus start and end time) through
 * RenriNo.URI_STAY. getStayVisits returns records lying wholly inside a time window. saveRenriNo
 * writes a record, updating instead of inserting when one with the same start time already exists.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.RenriNo;
import jp.co.welrirel.android.environment.db.contact.RenriNoData;

/**
 * DBからStayVisitTableを取得する
 */
public abstract class RenriNoDao
{
	/**
	 * 指定された期間に含まれるStayVisitTableのデータを取得する。
	 * 
	 * @param context Context
	 * @param from 取得データの期間開始時間(UTC)
	 * @param to 取得データの期間終了時間(UTC)
	 * @return RenriNoTableのデータ
	 */
	public static List getStayVisits(Context context, long from, long to)
	{
		// RenriNoTableのデータを取得
		List list = new ArrayList();
		// A row qualifies only when it lies wholly inside the window, with both bounds inclusive:
		// for from 100 and to 200, a stay 120–180 matches but 90–150 does not.
		String selection = "start_time" + ">=?" + " AND " + 
		              "end_time" + "<=?";
		String selectionArgs[] = {Long.toString(from), Long.toString(to)};
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(RenriNo.URI_STAY, null, selection, selectionArgs,
			null, null);
		// A missing cursor gives an empty list rather than null.
		if (cursor==null) return list;
		
		while (cursor.moveToNext()) {
			double latitude = cursor.getDouble(cursor.getColumnIndex(
				"latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex(
				"longitude"));
			long start = cursor.getLong(cursor.getColumnIndex(
				"start_time"));
			long end = cursor.getLong(cursor.getColumnIndex(
				"end_time"));
			list.add(new RenriNoData(latitude, longitude, start, end));
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * 指定したStayVisitTableのデータをDBに保存する。
	 * 
	 * @param context Context
	 * @param data RenriNoTableのデータ
	 * @return 保存したレコードのID
	 */
	public static int saveRenriNo(Context context, RenriNoData data)
	{
		// DBへの登録内容を設定する。
		ContentValues values = new ContentValues();
		values.put("latitude", data.getLatitude());
		values.put("longitude", data.getLongitude());
		values.put("start_time", data.getStartTime());
		values.put("end_time", data.getEndTime());

		// DBアクセスのためのContentResolverを作成する。
		ContentResolver resolver = context.getContentResolver();

		// 開始時刻をキーに既存のデータを取得する。
		String selection = "start_time" + "=?";
		String[] selectionArgs = new String[]{String.valueOf(data.getStartTime())};
		Cursor cursor = resolver.query(RenriNo.URI_STAY, null, selection, selectionArgs, 
			null, null);
		
		int id;
		// Start time acts as the record key: a match updates every row with that start time, and
		// the returned ID is the _ID of the first such row.
		if (cursor!=null && cursor.getCount()>=1) {
			// 当データが既にDBに登録されている場合は更新する
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			resolver.update(RenriNo.URI_STAY, values, selection, selectionArgs);
		} else {
			Uri uri = resolver.insert(RenriNo.URI_STAY, values);
			// A new row's ID is parsed from the last segment of the returned URI, e.g. a last
			// segment "12" gives 12. A null URI gives -1, and a non-numeric segment makes parseInt
			// throw NumberFormatException.
			String idStr = uri != null ? uri.getLastPathSegment() : null;
			id = (idStr != null) ? Integer.parseInt(idStr) : -1;
		}
		
		// Both branches share this single close, including when the cursor held no rows.
		if (cursor!=null) cursor.close();
		return id;
	}
}
