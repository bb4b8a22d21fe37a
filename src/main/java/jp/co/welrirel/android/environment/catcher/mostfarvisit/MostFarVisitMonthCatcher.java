/*
 * Keeps a running total of the distance moved per calendar day. Each non-null timed location is
 * measured against the point of the latest total_distance record and added to that record's total,
 * which is reset to 0 when the record is from another day. The result is saved as a new record
 * with the current point and time, and the next location measures from that point.
 */
package jp.co.welrirel.android.environment.catcher.mostfarvisit;

import app.db.DistanceHistoryDb;

import app.environment.listener.TimedLocationListener;

import app.device2.Logger2;

import android.location.Location;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

/**
 * @brief 移動距離記録センサー
 * 1日ごとの移動距離の累積値を記録するセンサー。
 */
public class MostFarVisitMonthCatcher extends AbstractCatcher implements TimedLocationListener {

	/**
	 * @fn private boolean isSameDay(long accum, long time)
	 * @param accum 累算データのタイムスタンプ
	 * @param time タイムスタンプ
	 * @return accumとtimeが同一日付か判定する
	 */
	private boolean isSameDay(long accum, long time) {
		// Both calendars use the default time zone; year and day-of-year must both match, so 23:59
		// and 00:01 the next day count as different days.
		Calendar accumCal = Calendar.getInstance();
		Calendar timeCal = Calendar.getInstance();
		accumCal.setTimeInMillis(accum);
		timeCal.setTimeInMillis(time);
		return  ( accumCal.get(Calendar.YEAR) == timeCal.get(Calendar.YEAR)
			&&  accumCal.get(Calendar.DAY_OF_YEAR) == timeCal.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * MostFarVisitMonthイベントの名前を返す。
	 * @return イベント名
	 */
	public static String getMostFarVisitMonthName() {
		return "MostFarVisitMonth";
	}

	
	/**
	 * 
	 * @fn private void saveMonthlyVisit(long time, double toLat, double toLng);
	 * @param time	現在のロケーション取得日時
	 * @param toLat		現在のロケーター：緯度
	 * @param toLng		現在のロケーター：経度
	 * @brief 同一日内の移動距離の累積値を算出して保存する。
	 */
	
	private void saveMonthlyVisit(long time, double toLat, double toLng) {
		// 直前のデータを取得
		MostFarVisitData accumData = DistanceHistoryDb.getLatestTotalDistance(getContext());
		
		// タイムスタンプと距離の累積値	
		long accumTime = 0;
		double accumVal = 0;
		
		// 直前の値との間の距離
		float dist = 0;
		
		// With no earlier record, dist stays 0 and accumTime stays 0, so the first save stores a
		// total of 0.
		if (null != accumData) {
			// 直前のデータから履歴を取得
			accumVal = accumData.getValue();
			accumTime = accumData.getTimestamp();
			double fromLat = accumData.getLatitude();
			double fromLng = accumData.getLongitude();
			float[] results = new float[3];
			// results[0] receives the distance in meters.
			Location.distanceBetween(fromLat, fromLng, toLat, toLng, results);
			dist = results[0];
		}
		
		// 累積値と現在地点の日付を比較し、違う場合は累積値を初期化する。
		if (!isSameDay(accumTime, time)) {
			accumVal = 0;
		}
		// The leg since the previous point is added after any reset, so the first record of a day
		// includes the move from the last point of the previous day; for example, 12000 stored
		// yesterday plus a 300 m leg now saves 300.
		accumVal += dist;

		// 新規で保存する距離の累積値と距離累積地点を保存
		DistanceHistoryDb.saveTotalDistance(getContext(), accumVal, time, toLat, toLng);
	}

	@Override
	public void onTimedLocation(Location loc, long time) {
		Logger2.debug("MostFarVisitMonthCatcher", "onLocationChange() location:" + loc);
		if (null == loc) {
			return;
		}
		double lat = loc.getLatitude();
		double lng = loc.getLongitude();
		saveMonthlyVisit(time, lat, lng);
	}

	@Override
	protected int onCatcherStart() {
		getSensor().unregisterAll(this, new Handler());
		return super.onCatcherStart();
	}
	
	@Override
	protected int onCatcherStop() {
		getSensor().stopAllCatchers(this);
		return super.onCatcherStop();
	}

	@Override
	public int getCatcherType() {
		return 0;
	}
}
