/*
 * Tracks where the device stays, using three provider tables from StayingCount plus a
 * SharedPreferences file. startStaying adds a staying row flagged ISSTAY 1, and endStaying,
 * deleteStayingSpot and the two list methods find those rows by exact coordinates or by flag.
 * recordSpotVisit matches a finished stay to spots within 150 m in URI_SPOT, creating one through
 * getOrCreateSpotId when none is near, and appends a URI_COUNT row holding the stay length and a
 * visit number. getLastLocation and saveLastLocation hand a single location over through
 * preferences, and a successful read clears it.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.StayingCount;
import jp.co.welrirel.android.environment.db.data.StayingSpot;

/**
 * StayingSpotの保存、取得
 */
public abstract class StayingSpotDao
{
	/**
	 * Radius in metres, used both for the coarse box query and for the exact distance check that
	 * follows it.
	 */
	private static final int SPOT_NEIGHBOURHOOD_LENGTH = 150;

	/**
	 * 指定の座標を中心とした範囲内の地点を検索するWhere文を作成する
	 * 
	 * @param location 座標
	 * @param length 範囲(m)
	 * @return 範囲検索のWhere文
	 */
	private static String buildSpotQuery(Location location, int length)
	{
		// d is the latitude half-width in degrees, e.g. 150 m gives about 0.001347. d1 divides
		// further by the cosine of latitude, so the longitude half-width widens away from the
		// equator: at latitude 60 it is about 0.002695. The result is a rectangle, so callers
		// still check the true distance to drop its corners.
		double d = (length / 111319.71768607631D);
	    double latitude = location.getLatitude();
		double d1 = length / (Math.cos(Math.PI * latitude / 180.0D) * 111319.71768607631D);
		double longitude = location.getLongitude();

		// 緯度・経度の範囲指定のWhere文を作成
		String query =
			  "(" + "LATITUDE" + " between " +
			  (latitude - d) + " and " + (latitude + d) + ") and (" + 
			  "LONGITUDE" + " between " + (longitude - d1) +
			  " and " + (longitude + d1) + ")";

		return query;
	}

	/**
	 * 指定のSharedPreferencesより設定情報のdoubleを取得する
	 * 
	 * @param pref SharedPreferences
	 * @param key 設定情報の key
	 * @param defaultValue 設定値がない場合に戻すdouble値
	 * @return 取得した設定情報のdoubleの値
	 */
	private static double getDouble(SharedPreferences pref, String key, double defaultValue)
	{
		// Doubles are held as their long bit pattern, since SharedPreferences has no double type.
		// The default is encoded the same way, so an absent key decodes back to defaultValue.
		return Double.longBitsToDouble(pref.getLong(key,
			Double.doubleToLongBits(defaultValue)));
	}

	/**
	 * 保存された現在地を取得する（取得後、保存情報は削除される）
	 * 
	 * @param context Context
	 * @return Location（現在地）
	 */
	public static Location getLastLocation(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("last_location",
			Context.MODE_PRIVATE);
		Location location = null;
		// -1 marks a missing value, so a stored latitude or longitude of exactly -1 is also read
		// as absent.
		double latitude = getDouble(pref, "latitude", -1D);
		double longitude = getDouble(pref, "longitude", -1D);
		long time = pref.getLong("timestamp", -1L);
		// The whole last_location file is cleared only when all three values are present, so a
		// second call returns null until saveLastLocation runs again.
		if (!(latitude == -1D || longitude == -1D || time == -1L))
		{
			// 該当SharedPreferenceの情報を削除する。
			pref.edit().clear().commit();

			// The provider name is set to GPS regardless of where the saved fix came from.
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(time);
		}
		return location;
	}

	/**
	 * 指定のSharedPreferencesへdoubleの設定情報を保存する
	 * 
	 * @param editor SharedPreferences.Editor
	 * @param key 設定情報の key
	 * @param value 設定値のdouble値
	 */
	private static SharedPreferences.Editor putDouble(SharedPreferences.Editor editor,
		String key, double value)
	{
		// Pairs with getDouble: the raw bit pattern is written as a long and decoded with
		// longBitsToDouble.
		return editor.putLong(key, Double.doubleToRawLongBits(value));
	}

	/**
	 * 指定の座標・取得時刻を現在地として保存する
	 * 
	 * @param context Context
	 * @param location 現在地
	 * @param time 取得時刻
	 */
	public static boolean saveLastLocation(Context context, Location location, long time)
	{
		// 現在地の情報取得失敗の場合
		if (location == null){
			return false;
		}
		
		// 指定のSharedPreferencesへ現在地保存する
		SharedPreferences pref = context.getSharedPreferences("last_location",
			Context.MODE_PRIVATE);
		// All three values go into one editor and are committed together before true is returned.
		SharedPreferences.Editor edit = pref.edit();
		putDouble(edit, "latitude", location.getLatitude());
		putDouble(edit, "longitude", location.getLongitude());
		edit.putLong("timestamp", time);
		edit.commit();
		return true;
	}

	/**
	 * 指定の滞在座標と指定の滞在終了時間より、
	 * DBの滞在地点情報の滞在終了時間に保存する
	 * 
	 * @param context Context
	 * @param location 滞在座標
	 * @param leaveTime 滞在終了時間
	 */
	private static boolean updateLeaveTime(Context context,
			Location location, long leaveTime)
	{
		// 指定座標の滞在場所の滞在終了時間を指定時間更新する
		ContentValues values = new ContentValues();
		// The return value does not reflect how many rows changed.
		values.put("LEAVETIME", leaveTime);
		// buildStayingWhere embeds the coordinates as text compared with LIKE. The Location
		// therefore has to carry the same latitude and longitude that startStaying stored, or no
		// row matches.
		context.getContentResolver().update(StayingCount.URI_STAYING, values,
				buildStayingWhere(location), null);

		return true;
	}

	/**
	 * 座標指定から滞在時間を登録・更新する
	 * 
	 * 場所名称登録も必要の場合これを使用すること
	 * 
	 * @param context Context
	 * @param location 座標
	 * @param leaveTime 滞在終了時間
	 * @return 常にtrue
	 */
	public static boolean endStaying(Context context, Location location,
			long leaveTime)
	{
		// A leaveTime of 0 keeps the row flagged as staying, matching the 0 that startStaying
		// writes; any other value clears the flag.
		boolean result = false;
		// 座標で取得した結果より
		// 該当場所の滞在状態を更新する。
		if(leaveTime == 0){
			// 滞在
			result = updateStayingFlag(context, location, true);
		}else{
			// 滞在終了
			result = updateStayingFlag(context, location, false);
		}
		
		// Runs after the flag update in either branch; its true replaces the flag result, so this
		// method always returns true.
		result = updateLeaveTime(context, location, leaveTime);
		return result;
	}

	/**
	 * 指定の地点の滞在状態を更新する
	 * 
	 * @param location
	 * @param isStay true:滞在, false:滞在以外
	 * @return 常にtrue
	 */
	private static boolean updateStayingFlag(Context context, Location location,
			boolean isStay)
	{
		// 指定場所の滞在状態更新のデータ設定
		ContentValues values = new ContentValues();
		// Stored as 1 or 0 so the "like 1" and "like 0" filters in the list methods find the row.
		if (isStay) {
			values.put("ISSTAY", 1);
		} else {
			values.put("ISSTAY", 0);
		}
		// DBの滞在場所を更新する
		context.getContentResolver().update(StayingCount.URI_STAYING,
				values, buildStayingWhere(location), null);
		return true;
	}

	/**
	 * 指定座標の範囲内でデータ存在状況を取得する
	 * 
	 * @param context Context
	 * @param location 検索範囲の座標
	 * @return ある場合：最も近いデータのID、ない場合：-1
	 */
	private static int findSpotId(Context context, StayingSpot location)
	{
		// テーブルより座標の範囲内にデータを取得
		ContentResolver resolver = context.getContentResolver();
		String query = buildSpotQuery(location.getLocation(), SPOT_NEIGHBOURHOOD_LENGTH);
		Cursor cursor = resolver.query(StayingCount.URI_SPOT, null,
				query, null, null);

		// A missing cursor is treated as no nearby spot, which makes getOrCreateSpotId insert a
		// new one.
		if(cursor==null){
			return -1;
		}

		// Tracks the nearest distance so far; starting at Float.MAX_VALUE lets the first in-range
		// row win. For rows at 120 m and 80 m, the 80 m SPOTID is returned, and a row at 160 m in
		// a box corner is skipped.
		float position = Float.MAX_VALUE;
		int spot = -1;
		while (cursor.moveToNext())
		{
			double latitude = cursor.getDouble(cursor
				.getColumnIndex("LATITUDE"));
			double longitude = cursor.getDouble(cursor
				.getColumnIndex("LONGITUDE"));
			int spotID = cursor.getInt(cursor
				.getColumnIndex("SPOTID"));
			Location data1 = location.getLocation();
			// 現在の座標と取得された座標の距離取得
			float distanceBetween = distanceMeters(data1.getLatitude(),
				data1.getLongitude(), latitude, longitude);
			// 範囲内でこれまでより近い場合
			if (distanceBetween < SPOT_NEIGHBOURHOOD_LENGTH &&
					distanceBetween < position) {
				position = distanceBetween;
				spot = spotID;
			}
		}
		cursor.close();
		return spot;
	}

	/**
	 * テーブルより滞在中のStayingSpotのデータリストを取得する。
	 * 
	 * @param context Context
	 * @return StayingSpotのデータリスト
	 */
	public static List getStayingSpots(Context context)
	{
		List spotList = new ArrayList();
		// テーブルより滞在中の滞在場所のデータを取得
		String query = "ISSTAY" + " like " +
			1;
		// The flag is compared with LIKE against a literal built into the string, so no selection
		// args are passed.
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(StayingCount.URI_STAYING, null,
				query, null, null);

		if(cursor==null){
			return spotList;
		}

		while (cursor.moveToNext()) {
			double latitude = cursor.getDouble(cursor
				.getColumnIndex("LATITUDE"));
			double longitude = cursor.getDouble(cursor
				.getColumnIndex("LONGITUDE"));
			String name = cursor.getString(cursor.getColumnIndex(
				"NAME"));
			long startTime = cursor.getLong(cursor.getColumnIndex(
				"STARTTIME"));
			long leaveTime = cursor.getLong(cursor.getColumnIndex(
				"LEAVETIME"));
			int isStay = cursor.getInt(cursor.getColumnIndex(
				"ISSTAY"));
			// Rows are mapped to StayingSpot in cursor order; the list is empty when the cursor is
			// null or has no rows.
			spotList.add(new StayingSpot(latitude, longitude, name, startTime,
				leaveTime, isStay));
		}
		cursor.close();

		return spotList;
	}

	/**
	 * テーブルより滞在中でないStayingSpotのデータリストを取得する。
	 * 
	 * @param context Context
	 * @return StayingSpotのデータリスト
	 */
	public static List getNotStayingSpots(Context context)
	{
		List spotList = new ArrayList();
		// テーブルより滞在中でない滞在場所のデータを取得
		String query = "ISSTAY" + " like " +
			0;
		// Same mapping as getStayingSpots, with the flag matched against 0, the value
		// updateStayingFlag writes when a stay ends.
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(StayingCount.URI_STAYING, null,
				query, null, null);

		if(cursor==null){
			return spotList;
		}

		while (cursor.moveToNext()) {
			double latitude = cursor.getDouble(cursor.getColumnIndex(
					"LATITUDE"));
			double longitude = cursor.getDouble(cursor.getColumnIndex(
					"LONGITUDE"));
			String name = cursor.getString(cursor.getColumnIndex(
					"NAME"));
			long startTime = cursor.getLong(cursor.getColumnIndex(
					"STARTTIME"));
			long leaveTime = cursor.getLong(cursor.getColumnIndex(
					"LEAVETIME"));
			int isStay = cursor.getInt(cursor.getColumnIndex(
					"ISSTAY"));
			spotList.add(new StayingSpot(latitude, longitude, name, startTime,
				leaveTime, isStay));
		}
		cursor.close();

		return spotList;
	}

	/**
	 * 指定の座標よりID取得する
	 * データ存在しない場合設定してから取得
	 * 
	 * @param context Context
	 * @param spot 座標
	 * @return ID
	 */
	public static int getOrCreateSpotId(Context context, StayingSpot spot)
	{
		// 指定の地点の位置情報が一致しているのデータを取得
		int spotId = findSpotId(context, spot);
		// An existing spot within 150 m is reused, so nearby positions share one SPOTID.
		if(spotId != -1){
			return spotId;
		}
		// 現在のデータ設定
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("LATITUDE", spot.getLocation().getLatitude());
		values.put("LONGITUDE", spot.getLocation().getLongitude());
		values.put("NAME", spot.getName());

		// Spotテーブルに現在の地点を登録する
		Uri uri = resolver.insert(StayingCount.URI_SPOT, values);
		// 登録したデータを取得
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// The generated SPOTID is read back by querying the URI returned from insert.
		cursor.moveToFirst();
		int id = cursor.getInt(cursor
			.getColumnIndex("SPOTID"));
		cursor.close();
		return id;
	}

	/**
	 * 滞在情報登録
	 * 
	 * @param context Context
	 * @param spot 場所情報
	 */
	private static boolean recordVisitCount(Context context, StayingSpot spot)
	{
		// 場所情報ID取得
		int spotID = getOrCreateSpotId(context, spot);

		ContentResolver resolver = context.getContentResolver();
		// 滞在時間とともに滞在場所更新のデータの設定する
		ContentValues values = new ContentValues();
		// Recorded as the first visit, with count 1. STAYTIME is leave minus start, e.g. start
		// 1000 and leave 4000 store 3000.
		values.put("SPOT", spotID);
		values.put("STARTTIME", spot.getStartTime());
		values.put("STAYTIME", 
			(spot.getLeaveTime() - spot.getStartTime()));
		values.put("VISITCOUNT", 1);
		// データ登録
		resolver.insert(StayingCount.URI_COUNT, values);
		return true;
	}

	/**
	 * 滞在場所の登録
	 * 
	 * @param context Context
	 * @param time 滞在開始時間
	 * @param location 滞在座標
	 */
	public static boolean startStaying(Context context, long time, Location location)
	{
		// 滞在場所のデータ設定
		ContentValues values = new ContentValues();
		values.put("STARTTIME", time);
		values.put("LATITUDE", location.getLatitude());
		values.put("LONGITUDE", location.getLongitude());
		// LEAVETIME 0 together with ISSTAY 1 marks an open stay; endStaying and deleteStayingSpot
		// later find this row by the same exact coordinates.
		values.put("LEAVETIME", 0);
		// 滞在中状態とする
		values.put("ISSTAY", 1);

		// データ登録
		ContentResolver resolver = context.getContentResolver();
		resolver.insert(StayingCount.URI_STAYING, values);
		return true;
	}

	/**
	 * 2地点間の距離(m)を取得する
	 * 
	 * @return 距離(m)
	 */
	public static float distanceMeters(double lat1, double lng1, double lat2,
	                double lng2)
	{
		// Location.distanceBetween writes the distance in metres to results[0] and bearings to the
		// later slots, hence the length-3 array.
		float[] results = new float[3];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/**
	 * 指定の地点の現在地履歴を削除する。
	 * 
	 * @param location 該当地点
	 * @return 常にtrue
	 */
	public static boolean deleteStayingSpot(Context context, Location location)
	{
		// テーブルより指定座標のデータ削除
		context.getContentResolver().delete(StayingCount.URI_STAYING,
			buildStayingWhere(location), null);
		return true;
	}

	/**
	 * 指定座標に合う地点の情報はWhere文の形にする。
	 * 
	 * @param location 地点
	 * @return データ取得のWhere文
	 */
	private static String buildStayingWhere(Location location)
	{
		// 指定座標に合う地点情報の検索Where文
		return "LATITUDE" + " like " +
			location.getLatitude() + " and " + "LONGITUDE" + " like " +
			location.getLongitude();
	}

	/**
	 * 地点の滞在履歴を全て削除する。
	 * 
	 * @param context Context
	 * @return 常にtrue
	 */
	public static boolean clearStayingSpots(Context context)
	{
		// テーブルのデータを全て削除する
		ContentResolver resolver = context.getContentResolver();
		// Deletes every staying row; the spot and visit-count tables are left as they are.
		resolver.delete(StayingCount.URI_STAYING, null, null);
		return true;
	}

	/**
	 * 滞在場所の登録処理
	 * 
	 * @param context Context
	 * @param spot 該当の場所
	 * @return 常にtrue
	 */
	public static boolean recordSpotVisit(Context context, StayingSpot spot)
	{
		ContentResolver resolver = context.getContentResolver();
		// 指定座標の範囲内
		String query = buildSpotQuery(spot.getLocation(), SPOT_NEIGHBOURHOOD_LENGTH);
		// The box query only narrows the candidates; the loop then keeps rows under 150 m by true
		// distance.
		Cursor cursor = resolver.query(StayingCount.URI_SPOT, null, query, null, null);
		// 検索結果が取得できない場合
		if(cursor==null){
			// 滞在情報登録
			recordVisitCount(context, spot);
			// Without a cursor the stay is recorded as a new visit, and getOrCreateSpotId runs its
			// own lookup first.
			return true;
		}
		
		// 指定の位置付近にある滞在場所を探す
		boolean locationFound = false;
		while (cursor.moveToNext()) {
			double latitude = cursor.getDouble(cursor.getColumnIndex(
				"LATITUDE"));
			double longitude = cursor.getDouble(cursor.getColumnIndex(
				"LONGITUDE"));
			int spotID = cursor.getInt(cursor.getColumnIndex(
				"SPOTID"));
			// 距離取得
			float dis = distanceMeters(
					spot.getLocation().getLatitude(), spot.getLocation().getLongitude(),
					latitude, longitude);
			// 範囲内（150m）のデータが存在すれば更新
			if (dis < SPOT_NEIGHBOURHOOD_LENGTH) {
				// Every spot within range gets a visit row, not only the nearest, so two spots 100
				// m apart can both be counted for one stay.
				updateSpotVisit(context, new StayingSpot(latitude, longitude, spot), spotID);
				locationFound = true;
			}
		}
		cursor.close();
		// データ更新ない場合登録
		if(!locationFound){
			// Reached when no spot lay within range; recordVisitCount then creates the spot and
			// writes visit count 1.
			recordVisitCount(context, spot);
		}
		return true;
	}

	/**
	 * 滞在場所更新
	 * 
	 * @param context Context
	 * @param spot 場所情報
	 */
	private static boolean updateSpotVisit(Context context, StayingSpot spot, int spotId)
	{
		int nextCount = 0;
		ContentResolver resolver = context.getContentResolver();
		// 最大の滞在回数を取得する
		String selection = "SPOT" + " like " + 
			spotId;
		// The limit rides in the sort order, so only the row with the highest VISITCOUNT for this
		// spot is returned.
		Cursor cursor =
			resolver.query(StayingCount.URI_COUNT, null,
					selection, null, "VISITCOUNT" + " desc limit 1");
		// No rows gives 0, so the first visit stored here gets 1.
		int maxCount = (cursor.moveToFirst()) ?
			cursor.getInt(cursor.getColumnIndex("VISITCOUNT")) : 0;
		cursor.close();

		// The count continues from the highest so far: a spot whose top VISITCOUNT is 3 gets a new
		// row with 4, and earlier rows stay in place.
		nextCount = maxCount + 1;

		// 滞在時間とともに滞在場所更新のデータの設定する
		ContentValues values = new ContentValues();
		values.put("SPOT", spotId);
		values.put("STARTTIME",
				spot.getStartTime());
		values.put("STAYTIME",
				(spot.getLeaveTime() - spot.getStartTime()));
		values.put("VISITCOUNT", nextCount);
		// データ登録
		resolver.insert(StayingCount.URI_COUNT, values);
		return true;
	}

}
