/*
 * Keeps the highest values reached away from home and announces new ones as MostFarVisit events.
 * Each non-null timed location is checked five times: the home distance under type Distance,
 * latitude under Dir-n and Dir-s, and longitude under Dir-e and Dir-w. updateVisit saves a value
 * that beats the day's record, then carries it up to the three-month record and the all-time
 * record. It stops at the first stored record that is still bigger and dispatches one event naming
 * the last period updated. Events are dropped unless the home distance reaches the threshold, and
 * a confirmed home landmark of type 1 wipes the history.
 */
package jp.co.welrirel.android.environment.catcher.mostfarvisit;

import app.db.HomesDao;
import app.db.DistanceHistoryDb;

import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.TimedLocationListener;

import app.device2.Logger2;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

/**
 * @brief 最も遠い訪問地記録センサー
 * 自宅からの最大距離を記録し、日、３ヶ月、全期間の距離最大値及び方角ごとの移動距離最大値を記録する。
 */
public class MostFarVisitCatcher extends AbstractCatcher implements TimedLocationListener, HomeLandmarkListener {

	// 通知対象とする距離の最小値
	private static final double MOST_FAR_MIN_VALUE = 50 * 1000.0D;


	/**
	 * MostFarVisitイベントの名前を返す。
	 * @return イベント名
	 */
	public static String getMostFarVisitName() {
		return "MostFarVisit";
	}

	/**
	 * MostFarVisitイベントを通知する。
	 * データ記録処理の結果による呼び出しとなる。
	 *
	 * @param type 記録種別
	 * @param period 期間
	 * @param value 記録値
	 * @param timestamp 日時
	 * @param valueDiff 前回最大値からの変化値
	 * @param timestampDiff 前回最大値からの経過時間
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param srcValue 通知判定に用いる自宅からの距離
	 */
	private void notifyMostFarVisit(String type, String period, double value, long timestamp,
			double valueDiff, long timestampDiff, double latitude, double longitude, double srcValue) {

		"Distance".equals(type);
		// The check uses the home distance passed as srcValue, not the recorded value, so a
		// direction record is announced only when the device is far enough from home; for example,
		// 49999.0 is dropped and 50000.0 is dispatched. The database writes have already happened
		// either way.
		if (srcValue < MOST_FAR_MIN_VALUE) {
			return;
		}

		Bundle data = new Bundle();
		data.putString("MostFarVisit_TYPE", type);
		data.putString("MostFarVisit_PERIOD", period);
		data.putDouble("MostFarVisit_VALUE", value);
		data.putLong("MostFarVisit_TIMESTAMP", timestamp);
		data.putDouble("MostFarVisit_VALUE_DIFF", valueDiff);
		data.putLong("MostFarVisit_TIMESTAMP_DIFF", timestampDiff);
		data.putDouble("MostFarVisit_LATITUDE", latitude);
		data.putDouble("MostFarVisit_LONGITUDE", longitude);
		dispatchEvent(getMostFarVisitName(), data);
	}

	/**
	 * 訪問先記録を条件判定後に保存する。
	 * @param type 記録種別
	 * @param srcValue 保存値
	 * @param timestamp 日時
	 * @param lat 緯度
	 * @param lng 経度
	 * @param value 	記録した値の元になった値（最小記録値チェック用に利用）
	 */
	private void updateVisit(String type, double srcValue, long timestamp, double lat, double lng, double value) {

		// デイリー情報の更新処理
		MostFarVisitData data = DistanceHistoryDb.getDailyVisit(getContext(), type, timestamp);
		// The cascade runs only when the day has no record yet, or when isBiggerThan says the
		// stored daily value does not beat the new one.
		if (null == data || (data != null && !data.isBiggerThan(srcValue))) {
			DistanceHistoryDb.saveDailyVisit(getContext(), type, srcValue, timestamp, lat, lng);
			MostFarVisit.Period period = MostFarVisit.Period.DAILY;
			Logger2.debug("MostFarVisitCatcher", "update daily "+type+" value:"+srcValue+" timestamp:"+timestamp);
			
			// 全期間情報は直近３ヶ月間データの最大値以下であれば、そもそも全期間データも更新されないので、ここでチェックする
			// （日データは３ヶ月間最大値更新時にしか更新されないわけではない）。
			MostFarVisitData last3monthData = DistanceHistoryDb.getMostFarVisit(getContext(), MostFarVisit.Period.PAST_3MONTH, type);
			// A three-month record that still beats the value ends the cascade with a DAILY event,
			// and -1 is passed for both diffs because no period row was written.
			if (null != last3monthData && last3monthData.isBiggerThan(srcValue)) {
				notifyMostFarVisit(type, period.toString(), srcValue, timestamp, -1.0D, -1L, lat, lng, value);
				return;
			}

			// 直近３ヶ月間の更新処理
			MostFarVisitData savedData =
					DistanceHistoryDb.savePeriodVisit(
							getContext(), MostFarVisit.Period.PAST_3MONTH, type, srcValue, timestamp, lat, lng);
			period = MostFarVisit.Period.PAST_3MONTH;
			Logger2.debug("MostFarVisitCatcher", "update past3month "+type+" value:"+srcValue+" timestamp:"+timestamp);
			
			// 全期間情報の更新処理		
			MostFarVisitData entirePeriodData = DistanceHistoryDb.getMostFarVisit(getContext(), MostFarVisit.Period.ENTIRE, type);
			if (null != entirePeriodData && entirePeriodData.isBiggerThan(srcValue)) {
				// The diffs come from the three-month row just saved.
				notifyMostFarVisit(type, period.toString(), srcValue, timestamp, savedData.getValueDiff(), savedData.getTimestampDiff(), lat, lng, value);
				return;
			}
			MostFarVisitData savedData2 =
					DistanceHistoryDb.savePeriodVisit(
							getContext(), MostFarVisit.Period.ENTIRE, type, srcValue, timestamp, lat, lng);
			period = MostFarVisit.Period.ENTIRE;
			Logger2.debug("MostFarVisitCatcher", "update entire "+type+" value:"+srcValue+" timestamp:"+timestamp);


			
			notifyMostFarVisit(type, period.toString(), srcValue, timestamp, savedData2.getValueDiff(), savedData2.getTimestampDiff(), lat, lng, value);
		}
	}


	@Override
	public void onTimedLocation(Location loc, long time) {
		if (null == loc) {
			return;
		}
		double homeDistance = HomesDao.getCurrentHomeDistance(getContext());
		// A negative distance is clamped to 0, so it is still recorded but can never pass the
		// notify threshold.
		if (homeDistance < 0) {
			homeDistance = 0D;
		}

		// The coordinates feed the direction types below; homeDistance is passed last for every
		// type, so each direction's event is gated by the distance from home.
		double lat = loc.getLatitude();
		double lng = loc.getLongitude();

		// 個別条件で判定処理
		updateVisit("Distance", homeDistance, time, lat, lng, homeDistance);
		updateVisit("Dir-n", lat, time, lat, lng, homeDistance);
		updateVisit("Dir-e", lng, time, lat, lng, homeDistance);
		updateVisit("Dir-s", lat, time, lat, lng, homeDistance);
		updateVisit("Dir-w", lng, time, lat, lng, homeDistance);
	}

	@Override
	public int onCatcherStart() {
		getSensor().unregisterAll(this, new Handler());
		return super.onCatcherStart();
	}
	
	@Override
	public int onCatcherStop() {
		getSensor().stopAllCatchers(this);
		return super.onCatcherStop();
	}

	@Override
	public int getCatcherType() {
		return 0;
	}

	@Override
	public void onHomeLandmark(LandmarkHomeData data) {
		// 自宅情報が検出され、かつ、設定時の場合は過去の移動距離を破棄する。
		if (data.getTypeId() == 1 && data.isConfirmed()) {
			// Only a confirmed landmark of type id 1 clears the records, so later maxima start
			// from an empty history.
			DistanceHistoryDb.deleteDistanceRecords(getContext());
		}

	}

}
