/*
 * Turns the device's last or reported location into a short list of local foods for a prefecture
 * the user is visiting and publishes them one at a time for speech. Each location path goes
 * through getPrefCode, which compares the result with currentPrefCode and with the home and office
 * prefectures. A change of prefecture may send a download request or load up to three entries into
 * pendingFoods. showNextFood then takes the head of that queue, writes it to AppPreferences and
 * sets the speaking priority. The getOffTrain flag, set by the vehicle callback and cleared by
 * timed locations, decides whether each step also reports a session event.
 */
package jp.co.welrirel.android.emopar.planner.regionalfood;

import app.collector.RegionalFoodData;

import app.model.SpeechPriority;
import app.model.OutputType;
import app.model.TimeSlotCalculator;

import app.db.HomesDao;
import app.db.LocationDb;
import app.db.GourmetDataAccess;

import app.citycode.DailyAreaExplorer;
import app.citycode.CityCodeExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.SelectionListener;
import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.TimedLocationListener;

import app.util.DebugLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.environment.db.contact.GourmetLocalData;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import settings.AppPreferences;

public class RegionalFoodPlanner extends AbstractPlannerWithSotopar implements VehicleActionListener,
		TimedLocationListener, SelectionListener, HomeLandmarkListener {

	/**
	 * Holds foods still to be announced for currentPrefCode; cleared whenever the prefecture
	 * changes and refilled only by updateForLocation.
	 */
	private Queue pendingFoods; // ArrayDeque<GourmetLocalData>
	/**
	 * Set only when a lookup for a new prefecture produced at least one food, so a prefecture with
	 * no foods is looked up again on the next update.
	 */
	private String currentPrefCode;
	private DailyAreaExplorer regionChecker;
	private boolean getOffTrain;
	/**
	 * Home and office prefecture codes; null until updateUsualPrefs runs, so onResume fills it
	 * before its first updateForLocation.
	 */
	private Set usualPrefCodes; // HashSet<String>

	public RegionalFoodPlanner() {
		this.pendingFoods = new ArrayDeque<GourmetLocalData>();
		this.currentPrefCode = null;
		this.getOffTrain = false;
		this.usualPrefCodes = null;
	}

	/**
	 * A positive update timestamp means data for this prefecture is already stored, so this
	 * returns false and the caller loads it at once; otherwise a "GourmetLocal" event carrying the
	 * location is sent, true is returned and nothing is shown yet.
	 */
	private boolean requestGourmetLocalData(Location location, String prefCode) {
		long updateTime = GourmetDataAccess.getUpdateTimestamp(
				getAppContext(), "GourmetLocal", prefCode);
		if (updateTime > 0) {
			DebugLog.debugLog("RegionalFoodPlanner", "GourmetLocalData exits " + prefCode);
			return false;
		}

		DebugLog.debugLog("RegionalFoodPlanner", "request gourmetLocalData " +
				location.getLatitude() + "," + location.getLongitude());

		Bundle params = new Bundle();
		params.putParcelable("Location_local", location);

		getDispatcher().sendEvent("GourmetLocal", "RegionalFoodPlanner", params);
		return true;
	}

	private String getPrefCode(Location location) {
		CityCodeExplorer helper = CityCodeExplorer.getInstance(getAppContext());
		CityCodeData city = helper.lookupCity(location);
		return (city != null) ? city.getPrefCode() : null;
	}

	private GourmetLocalData pollGourmetLocalData() {
		return (GourmetLocalData) pendingFoods.poll();
	}

	/**
	 * The null check comes first, so a location with no city match never counts as a usual
	 * prefecture.
	 */
	private boolean isUsualPref(String prefCode) {
		return prefCode != null && usualPrefCodes.contains(prefCode);
	}

	/**
	 * Returns true only when a food was taken from the queue; false makes showNextOrHide clear the
	 * display. When getOffTrain is set, every branch but one reports session event 1 with start 0;
	 * a rank 1 food with speech allowed passes the current slot from TimeSlotCalculator instead.
	 */
	private boolean showNextFood() {
		GourmetLocalData gourmet = pollGourmetLocalData();
		if (gourmet != null) {
			RegionalFoodData fo = new RegionalFoodData(
					gourmet.getName(),
					gourmet.getRead_name(),
					gourmet.getPref(),
					gourmet.getRegisterer(),
					gourmet.getUrl());

			AppPreferences.getInstance().putObject(
					"RegionalFoodDataKey", fo);
			this.setPriority(SpeechPriority.MIDDLE);

			if (gourmet.getRank() == 1) {
				if (this.getOffTrain) {
					// A rank 1 food with speech disabled here is dropped after polling and
					// reported as not shown, so the caller hides it.
					if (!isSpeakEnabledHere()) {
						DebugLog.debugLog("RegionalFoodPlanner", "Earphone and talk-style setting is off");
						onSessionEvent(1, 0);
						return false;
					} else {
						int start = TimeSlotCalculator.getInstance().currentSlot(getAppContext(), 4);
						onSessionEvent(1, start);
					}
				}
			} else if (this.getOffTrain) {
				onSessionEvent(1, 0);
			}

			return true;
		}

		if (this.getOffTrain) {
			onSessionEvent(1, 0);
		}

		return false;
	}

	private void scheduleFoodWorker() {
		RegionalFoodWorker.schedule(getAppContext(),
				TimeUnit.MINUTES.toMillis(30));
	}

	private void updateForLocation(Location location) {
		String prefCode = this.getPrefCode(location);

		// The prefecture is unchanged, including two nulls, so the block is skipped and the next
		// queued food is shown from the existing queue.
		if (!TextUtils.equals(this.currentPrefCode, prefCode)) {
			// 都道府県が前回とは変わっている
			this.pendingFoods.clear();

			// Short-circuit order matters: updateScore runs only for a non-null location, and the
			// usual-prefecture check runs only when updateScore returned false.
			if (location == null || this.regionChecker.updateScore(getAppContext(), location) || this.isUsualPref(prefCode)) {
				// 位置情報が空、エリア内、または通勤エリア内
				this.hideFood();
				if (getOffTrain) {
					onSessionEvent(1, 0);
				}
				return;
			}

			// Asks for up to three local foods near the location; currentPrefCode moves only if
			// any came back.
			Collection foods = GourmetDataAccess.getLocalGourmets(
					getAppContext(), location, 3);
			this.pendingFoods.addAll(foods);
			if (pendingFoods.size() > 0) {
				this.currentPrefCode = prefCode;
			}
		}
		this.showNextOrHide();
	}

	private void hideFood() {
		AppPreferences.getInstance().putObject(
				"RegionalFoodDataKey", null);
		this.setPriority(SpeechPriority.INVISIBLE);
	}

	/**
	 * Rebuilds the set from the stored home and office records; a missing record or a record with
	 * no city match adds nothing, so the set may be empty but never null afterwards.
	 */
	private void updateUsualPrefs() {
		Set prefCodes = new HashSet(); // String

		CityCodeExplorer helper = CityCodeExplorer.getInstance(getAppContext());

		LandmarkData landmark = HomesDao.getHomeRecord(getAppContext());
		if (landmark != null) {
			CityCodeData city = helper.lookupCity(landmark.getLocation());
			if (city != null) {
				prefCodes.add(city.getPrefCode());
			}
		}

		landmark = HomesDao.getOfficeRecord(getAppContext());
		if (landmark != null) {
			CityCodeData city = helper.lookupCity(landmark.getLocation());
			if (city != null) {
				prefCodes.add(city.getPrefCode());
			}
		}

		this.usualPrefCodes = prefCodes;
	}

	private void showNextOrHide() {
		if (!showNextFood()) {
			this.hideFood();
		}
	}

	@Override
	public void onTimedLocation(Location location, long idleTime) {
		this.getOffTrain = false;

		if (location == null) {
			DebugLog.debugLog("RegionalFoodPlanner", "location is null");
			return; // 以降、何もしない
		}

		String prefCode = this.getPrefCode(location);
		if (TextUtils.equals(this.currentPrefCode, prefCode)) {
			DebugLog.debugLog("RegionalFoodPlanner", "same pref:" + prefCode);
			return; // 以降、何もしない
		}

		if (this.isUsualPref(prefCode)) {
			// 通勤エリア
			DebugLog.debugLog("RegionalFoodPlanner", "usual pref:" + prefCode);
			this.pendingFoods.clear();
			this.hideFood();
			return; // 以降、何もしない
		}

		// A false result means the data is already stored, so the foods are loaded and shown now;
		// after a request the display waits for a later update.
		if (!this.requestGourmetLocalData(location, prefCode)) {
			this.updateForLocation(location);
		}
	}

	@Override
	public void onHomeLandmark(LandmarkHomeData newLandmark) {
		// The usual prefectures must be rebuilt before the location is checked again, since a new
		// home may now cover the current prefecture.
		this.updateUsualPrefs();
		this.onTimedLocation(LocationDb.getLastLocation(getAppContext()), 0);
	}

	@Override
	public void onSotoparConnected() {
		this.updateForLocation(LocationDb.getLastLocation(getAppContext()));
	}

	@Override
	public void onSelected() {
		this.updateForLocation(LocationDb.getLastLocation(getAppContext()));
	}

	@Override
	public String getAgentName() {
		return "RegionalFood";
	}

	@Override
	public void onResume() {
		super.onResume();

		// regionChecker must be set before updateForLocation below, which calls updateScore on it.
		this.regionChecker = DailyAreaExplorer.getInstance();

		getDispatcher().registerListener(this, new Handler());

		onPriorityChanged(1);
		this.updateUsualPrefs();

		this.updateForLocation(LocationDb.getLastLocation(getAppContext()));

		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.emopar.planner.regionalfood.action.SET_REGIONAL_FOOD");
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(regionalFoodReceiver, filter);
	}

	@Override
	public void onReset() {
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(regionalFoodReceiver);
		
		// 位置情報のリスナ登録解除
		getDispatcher().unregisterListener(this);

		this.notifySession();
		super.onReset();
	}

	@Override
	public void onVehicleAction(VehicleAction action, Location location,
			long eventTime, int reserved, String supplemental) {
		switch (action) {
		case RIDE:
		case RIDE_TRAIN:
		case RIDE_CAR:
		case GETOFF_CAR:
		case ERROR:
			this.hideFood();
			break;

		case GETOFF_TRAIN:
			this.getOffTrain = true;
			// Marks a retrigger as pending before the update, which then runs with getOffTrain set
			// and reports its session events.
			this.setRetriggerPending(true);
			this.updateForLocation(location);

			break;

		default:
			break;
		}
	}

	@Override
	public void onProgress(int payload) {
		super.onProgress(payload);

		// A payload of -1, or an empty queue, hides the planner.
		if (payload == -1) {
			this.setPriority(SpeechPriority.INVISIBLE);
		} else if (pendingFoods.size() <= 0) {
			this.setPriority(SpeechPriority.INVISIBLE);
		}
	}

	@Override
	public void onMessage(OutputType type) {
		super.onMessage(type);

		// Foods remain, so the planner stays in the background and a worker is scheduled to run in
		// 30 minutes.
		if (pendingFoods.size() > 0) {
			this.setPriority(SpeechPriority.BACKGROUND);
			this.scheduleFoodWorker();
		} else {
			this.setPriority(SpeechPriority.INVISIBLE);
		}
	}

	/**
	 * Each SET_REGIONAL_FOOD broadcast advances to the next queued food, or hides when the queue
	 * is empty.
	 */
	private BroadcastReceiver regionalFoodReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNextOrHide();
		}
	};
}
