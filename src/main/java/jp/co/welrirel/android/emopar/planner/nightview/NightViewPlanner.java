/*
 * Decides whether to offer a night-view topic about a nearby landmark. It is driven by timed
 * location updates and by ride and get-off events from the dispatcher. An update outside
 * 05:00–16:59 finds the nearest landmark, stores a CommonSpotData under "NightViewDataKey" and
 * raises the speech priority. Any failed check instead clears that key and sets INVISIBLE.
 * Landmark IDs recorded in onMessage get a lower priority on later updates, and an alarm at the
 * next 05:00 empties that list. onResume must run first, because it creates the list, explorer and
 * receiver that the other methods use.
 */
package jp.co.welrirel.android.emopar.planner.nightview;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;
import app.model.OutputType;
import app.model.TimeSlotCalculator;

import app.db.WeatherDao;

import app.device.DeviceCapabilities;

import app.citycode.LandmarkExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.TimedLocationListener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.citycode.DailyAreaExplorer;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;
import settings.AppPreferences;

/**
 * 夜景プランナクラス
 *
 */
public class NightViewPlanner extends AbstractSpeechAgent
		implements VehicleActionListener, TimedLocationListener {

	/**
	 * Landmark IDs recorded by onMessage. It is null before onResume, which makes every update
	 * hide the view, and it is replaced with an empty list when the 05:00 alarm fires.
	 */
	private List mLandmarkNameList;
	private LandmarkExplorer mLandmarkManager;
	private DailyAreaExplorer mLocationSetting;
	private NightViewAlarmReceiver mAlarmReceiver;
	/**
	 * While true, timed location updates are ignored, so the view hidden by a ride stays hidden
	 * until a get-off or ERROR action.
	 */
	private boolean mIsDriving = false;
	/**
	 * True only during the update started by GETOFF_TRAIN, since both callers reset it first; it
	 * gates the onSessionEvent calls.
	 */
	private boolean mIsStationChanged = false;
	private static final int[] WEATHER_CODES = {100, 130, 131, 500, 600, 101, 132};

	/**
	 * 天気コードを取得します。
	 * @param context 実行コンテキスト
	 * @return 天気コード。システムプロパティ ro.sh.devb が無い場合は-1
	 */
	public static int getDisplayMode(Context context) {
		// When the property exists, the code comes from the day-0 forecast if
		// DeviceCapabilities.isAvailable() is true, otherwise from the current weather; -1 matches
		// no entry of WEATHER_CODES.
		int mode = 0;
		if ( SystemPropertyReader.getString("ro.sh.devb") == null ) {
			mode = -1;
		} else if (DeviceCapabilities.isAvailable()) {
			mode = WeatherDao.getWeatherCodeForDay(context, 0);
		} else {
			mode = WeatherDao.getCurrentWeatherCode(context);
		}
		return mode;
	}

	/**
	 * Hides the view at the first failed check: no location, no list, the area check, daytime, or
	 * no landmark. reason is 1 for timed updates and 2 after getting off, and it only matters when
	 * the weather code is not listed.
	 */
	private void updateNightView(Location location, long time, int reason) {
		if (null == location) {
			hideNightView();
			return;
		}
		if (null == mLandmarkNameList) {
			hideNightView();
			return;
		}
		DailyAreaExplorer setting = mLocationSetting;
		if (setting.checkCurrentLocation(getAppContext())) {
			hideNightView();
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		// Hours 5 through 16 count as daytime: 16:59 hides the view, while 17:00 and 04:59 go on
		// to the landmark lookup.
		if (5 <= hourOfDay && hourOfDay < 17) { // 日中であるか？
			hideNightView();
			return;
		}
		LandmarkDistanceData distanceData = mLandmarkManager.findNearestLandmark(location, "2280", 15000);
		if (null == distanceData) {
			hideNightView();
			return;
		}
		// 観光地オブジェクト作成
		CommonSpotData data = new CommonSpotData(location, distanceData, null);
		// preferenceに保存
		AppPreferences pref = AppPreferences.getInstance();
		// onMessage reads this back to learn which landmark to record; hideNightView stores null
		// under the same key.
		pref.put( "NightViewDataKey", data);
		int index = mLandmarkNameList.indexOf((distanceData.getLandmarkId()));
		if (index < 0) {
			int currentCode = getDisplayMode(getAppContext());
			boolean explicit = false;
			for (int code: WEATHER_CODES) {
				if (code == currentCode) {
					explicit = true;
					break;
				}
			}
			// A listed weather code replaces whatever priority is set with MIDDLE. Otherwise the
			// priority is only raised: to at least LOW after getting off, or to at least
			// BACKGROUND for a timed update.
			if (explicit) {
				setPriority(SpeechPriority.MIDDLE);
			} else {
				if (reason == 2) { // 降車ならば
					if (getPriority().getValue() < SpeechPriority.LOW.getValue()) {
						setPriority(SpeechPriority.LOW);
					}
				} else {
					if (getPriority().getValue() < SpeechPriority.BACKGROUND.getValue()) {
						setPriority(SpeechPriority.BACKGROUND);
					}
				}
			}
		} else {
			// For an already recorded landmark only INVISIBLE is lifted; any other priority is
			// kept.
			if (getPriority().getValue() == SpeechPriority.INVISIBLE.getValue()) {
				setPriority(SpeechPriority.BACKGROUND);
			}
		}
		// The slot comes from TimeSlotCalculator only when the priority ended up MIDDLE; otherwise
		// it is 0.
		if (mIsStationChanged) {
			int slot;
			if (getPriority().equals(SpeechPriority.MIDDLE)) {
				slot = TimeSlotCalculator.getInstance().currentSlot(getAppContext(), 1);
			} else {
				slot = 0;
			}
			onSessionEvent(1, slot);
		}
		mAlarmReceiver.scheduleAlarm(time);

		return;
	}

	private void hideNightView() {
		// preferenceにnull設定
		AppPreferences pref = AppPreferences.getInstance();
		pref.put( "NightViewDataKey", null);
		setPriority(SpeechPriority.INVISIBLE);
		if (mIsStationChanged) {
			onSessionEvent(1, 0);
		}
		return;
	}

	/* (非 Javadoc)
	 * @see app.environment.listener.TimedLocationListener#onTimedLocation(android.location.Location, long)
	 */
	@Override
	public void onTimedLocation(Location location, long time) {
		// Timed updates use reason 1 and never report a session event.
		if (mIsDriving) {
			return;
		}
		mIsStationChanged = false;
		updateNightView(location, time, 1);
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#getAgentName()
	 */
	@Override
	public String getAgentName() {
		return "NightView";
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		mLandmarkNameList = new ArrayList();
		mLandmarkManager = new LandmarkExplorer(getAppContext());
		mLocationSetting = DailyAreaExplorer.getInstance();
		mAlarmReceiver = new NightViewAlarmReceiver();
		mAlarmReceiver.registerReceiver();
		getDispatcher().registerListener(this, new Handler());
		onPriorityChanged(1);
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onReset()
	 */
	@Override
	public void onReset() {
		// Removing the listener before the receiver stops later events from re-arming an alarm
		// after it has been cancelled.
		getDispatcher().unregisterListener(this);
		notifySession();
		mAlarmReceiver.unregisterReceiver();
		super.onReset();
	}

	/* (非 Javadoc)
	 * @see app.environment.listener.VehicleActionListener#onVehicleAction(jp.co.welrirel.android.environment.db.data.VehicleAction, android.location.Location, long, int, java.lang.String)
	 */
	@Override
	public void onVehicleAction(VehicleAction action, Location location, long time, int distance, String station) {
		mIsStationChanged = false;
		switch (action) {
		case GETOFF_CAR:
			mIsDriving = false;
			updateNightView(location, time, 2);
			break;
		case GETOFF_TRAIN:
			mIsDriving = false;
			mIsStationChanged = true;
			updateNightView(location, time, 2);
			break;
		// ERROR only ends the driving state and leaves the view as it was.
		case ERROR:
			mIsDriving = false;
			break;
		case RIDE:
		case RIDE_CAR:
		case RIDE_TRAIN:
			mIsDriving = true;
			hideNightView();
			break;
		}
		return;
	}

	@Override
	public void onMessage(OutputType type) {
		super.onMessage(type);
		// The landmark stored by updateNightView is recorded once, so later updates for it only
		// lift INVISIBLE to BACKGROUND.
		setPriority(SpeechPriority.BACKGROUND);
		AppPreferences pref = AppPreferences.getInstance();
		CommonSpotData data = (CommonSpotData)
				pref.get("NightViewDataKey");
		if (data != null) {
			LandmarkData landmark = data.getCommonSpotData();
			if (landmark != null) {
			String landmarkId = landmark.getLandmarkId();
				if ((null != mLandmarkNameList) && (mLandmarkNameList.indexOf(landmarkId) < 0)){
				mLandmarkNameList.add(landmarkId);
				}
			}
		}
		return;
	}

	/**
	 * 夜景アラームのブロードキャストを受けるクラス
	 */
	class NightViewAlarmReceiver extends BroadcastReceiver {

		private AlarmManager mAM = (AlarmManager)
				getAppContext().getSystemService(Context.ALARM_SERVICE);
		private PendingIntent mPendingIntent = null;

		/**
		 * 夜景プランナのアラームを解除します。
		 */
		public void cancelAlarm() {
			if (null == mPendingIntent)
				return;
			mAM.cancel(mPendingIntent);
			mPendingIntent = null;
		}

		/**
		 * ブロードキャストを受け取るレシーバーを登録します。
		 */
		public void registerReceiver() {
			IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.gripsupporter.planner.nightviewplanner.NightViewGadget.intent.action.alarm_ring");
			getAppContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}

		/**
		 * 夜景プランナのアラームを次の5時にセットします。
		 */
		public void scheduleAlarm(long from) {
			cancelAlarm();
			mPendingIntent = PendingIntent.getBroadcast(
					getAppContext(),
					0,
					new Intent("jp.co.welrirel.android.emopar.gripsupporter.planner.nightviewplanner.NightViewGadget.intent.action.alarm_ring"),
					PendingIntent.FLAG_IMMUTABLE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(from);
			// From 05:00 onward the alarm moves to the next day, so a time of 23:30 gives 05:00
			// tomorrow and 02:00 gives 05:00 today. Only the hour and minute are set, so seconds
			// and milliseconds carry over from the given time.
			if (calendar.get(Calendar.HOUR_OF_DAY) >= 5)
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 0);
			mAM.set(AlarmManager.RTC, calendar.getTimeInMillis(), mPendingIntent);
		}

		/**
		 * ブロードキャストを受け取るレシーバーを解除します。
		 */
		public void unregisterReceiver() {
			cancelAlarm();
			getAppContext().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each landmark counts as new again after the reset, and the view is hidden until the
			// next night-time update.
			mPendingIntent = null;
			mLandmarkNameList = new ArrayList();
			hideNightView();
		}
	}

}
