/*
 * Keeps a gourmet spot recommendation ready for speech and sets the agent's speech priority by
 * hour of day. Location fixes arrive through onTimedLocation. A fix far from the previous one
 * either asks the dispatcher for gourmet data of that area, or recomputes from stored data at once
 * when data already exists or the area has no city code. refresh reads the last stored location
 * and stores the recommendation lists and top spot in AppPreferences through loadGourmetData. It
 * then picks a priority and books the next run at the coming full hour. onResume registers the
 * dispatcher listener and the local receiver, and onReset removes them.
 */
package jp.co.welrirel.android.emopar.planner.gourmetspot;

import app.citycode.CityCodeExplorer;
import app.db.GourmetDataAccess;
import app.db.LocationDb;
import app.environment.listener.AvailabilityListener;
import app.environment.listener.TimedLocationListener;
import app.gourmet.GourmetRecommendation;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.contact.GourmetData;
import jp.co.welrirel.android.environment.db.data.CityCodeData;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

public class GourmetSpotPlanner extends AbstractSpeechAgent implements AvailabilityListener, TimedLocationListener {
	private static final String TAG = "GourmetSpotPlanner";
	private Location lastLocation = null;
	/**
	 * Registered only between onResume and onReset; each local broadcast with the set-gourmet-spot
	 * action reruns refresh.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * Returns true only when a data request event was sent. It returns false when the location
	 * maps to no city code or the prefecture already has a positive update timestamp, which tells
	 * the caller to use stored data instead. lastLocation is updated first in every case, so the
	 * 50 km check in onTimedLocation measures from the last fix handled here.
	 */
	private boolean requestGourmetData(Location location){
		lastLocation = location;

		CityCodeData cityCodeData = CityCodeExplorer.getInstance(getAppContext()).lookupCity(location);
		if(cityCodeData == null){
			DebugLog.debugLog(TAG, "Maybe not in Japan.");
			return false;
		}
		long updateTimeStamp = GourmetDataAccess.getUpdateTimestamp(getAppContext(), "Gourmet", cityCodeData.getPrefCode());
		if(updateTimeStamp > 0){
			DebugLog.debugLog(TAG, "GourmetData exists "+cityCodeData.getPrefCode());
			return false;
		}

		DebugLog.debugLog(TAG, "request gourmetData "+location.getLatitude()+","+location.getLongitude());

		Bundle bundle = new Bundle();
		bundle.putParcelable("Location", location);
		getDispatcher().sendEvent("Gourmet", "GourmetSpotPlanner", bundle);
		return true;
	}

	/**
	 * Books the worker for the full hour after the given hour. Example: at 14:20 with interval 14
	 * the target is 15:00 today, a delay of about 40 minutes. A target already past is moved one
	 * day later. For hour 23 the value 24 is normalised by the lenient default Calendar to
	 * midnight of the next day.
	 */
	private void scheduleNextRefresh(int interval) {
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();

		int nextInterval = interval + 1;

		calendar.set(Calendar.HOUR_OF_DAY, nextInterval);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		if (now > calendar.getTimeInMillis()) {
			calendar.add(Calendar.DATE, 1);
		}

		long delay = calendar.getTimeInMillis() - now;

		if( delay > 0 ) {
			GourmetSpotWorker.scheduleDelayed(getAppContext(), delay);
		}

	}

	/**
	 * Runs on resume, on availability, on the refresh broadcast and after a location fix that did
	 * not send a data request.
	 */
	private void refresh() {
		Calendar calendar = Calendar.getInstance();

		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		Location location = LocationDb.getLastLocation(getAppContext());

		DebugLog.debugLog(TAG, "location = " + location);

		// Without a known location the agent hides but still books the next hourly run, so it
		// retries later.
		if (location == null) {
			setPriority(SpeechPriority.INVISIBLE);
			scheduleNextRefresh(hour);
			return;
		}

		boolean load = true;

		// From 5 to 9 o'clock data is refreshed while the agent stays hidden; at 10, 15 and 20 a
		// found spot raises the agent to MIDDLE.
		if( (hour >= 5) && (hour < 10) ) {
			if (loadGourmetData(location, hour)) {
				setPriority(SpeechPriority.INVISIBLE);
			}
		}
		else if((hour == 10) || (hour == 15) || (hour == 20)) {
			if (loadGourmetData(location, hour)) {
				setPriority(SpeechPriority.MIDDLE);
			}
		} else {
			// A MIDDLE priority set at one of those hours is kept, and no reload happens, until
			// something else lowers it. onMessage, for example, drops it to BACKGROUND after
			// output.
			if(getPriority() == SpeechPriority.MIDDLE) {
				load = false;
			}

			if(load) {
				if (loadGourmetData(location, hour)) {
					setPriority(SpeechPriority.BACKGROUND);
				}
			}
		}

		scheduleNextRefresh(hour);
	}

	// Stores the recommended and popular index lists and the top recommended spot; returns false when there is none.
	private boolean loadGourmetData(Location location, int hour){
		final GourmetData gourmetData;
		GourmetRecommendation recommendation = GourmetRecommendation.recommend(getAppContext(), location, hour);
		AppPreferences preference = AppPreferences.getInstance();

		int[] recommendIndex = recommendation.getRecommendList();
		int[] popularIndex = recommendation.getPopularList();

		preference.putIntArray("GourmetSpotPlannerRecommendIndexListKey", recommendIndex);
		preference.putIntArray("GourmetSpotPlannerPopularIndexListKey", popularIndex);

		if(recommendIndex.length >= 1){
			gourmetData = GourmetDataAccess.getGourmet(getAppContext(), recommendIndex[0]);
		}else{
			gourmetData = null;
		}

		preference.putObject("GourmetSpotPlannerDataKey", gourmetData);

		// An empty recommendation hides the agent whatever the hour branch, and the stored spot
		// becomes null.
		if(gourmetData == null){
			setPriority(SpeechPriority.INVISIBLE);
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void onTimedLocation(Location location, long timestamp) {
		if(location == null){
			return;
		}
		if(lastLocation != null){
			float[] result = new float[1];
			Location.distanceBetween(
					location.getLatitude(), location.getLongitude(),
					lastLocation.getLatitude(), lastLocation.getLongitude(),
					result);
			// distanceBetween gives metres, so fixes closer than 50 km to the last handled
			// location are ignored.
			if(result[0] < 50*1000){
				return;
			}
		}

		// After a request is sent, the stored index lists are cleared so they no longer describe
		// the previous area; the stored spot stays until the next refresh.
		if(!requestGourmetData(location)){
			refresh();
		}else{
			final AppPreferences preference = AppPreferences.getInstance();
			preference.putIntArray("GourmetSpotPlannerRecommendIndexListKey", null);
			preference.putIntArray("GourmetSpotPlannerPopularIndexListKey", null);
		}
	}

	@Override
	public void onAvailable() {
		refresh();
	}

	@Override
	public String getAgentName() {
		return "GourmetSpot";
	}

	@Override
	public void onResume() {
		super.onResume();

		getDispatcher().registerListener(this, new Handler());

		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(refreshReceiver,
				new IntentFilter("jp.co.welrirel.android.emopar.planner.gourmetspot.action.SET_GOURMET_SPOT"));

		// Refreshing at once makes the priority match the current hour without waiting for the
		// next scheduled run.
		refresh();
	}

	@Override
	public void onReset() {
		getDispatcher().unregisterListener(this);

		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(refreshReceiver);

		super.onReset();
	}

	@Override
	public void onMessage(OutputType type) {
		super.onMessage(type);

		// After any output the agent falls back to BACKGROUND, which also lets the next off-hour
		// refresh reload data.
		setPriority(SpeechPriority.BACKGROUND);
	}
}
