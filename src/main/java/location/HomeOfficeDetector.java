/*
 * Learns a home and an office from location fixes, scoring each fix by how many tracked points lie
 * around it. Each update tries the home path first and tries the office path only when checkHome
 * returns false. New candidates are stored through HomesDao.insertHome. reload refreshes the
 * in-memory location, confirmed flag and home score from HomesDao. Deleted offices are kept as a
 * JSON array in the default shared preferences, and any fix near one can never become the office.
 */
package location;

import app.db.HomesDao;

import app.citycode.LocationPointMap;

import app.util.DebugLog;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeOfficeDetector {
	private static final String TAG = "HomeOfficeDetector";

	/**
	 * Compared with getPointsAround scores: a first home needs more than 25, and a first office
	 * more than 20.
	 */
	private static final float MIN_SCORE_HOME = 25f;
	private static final float MIN_SCORE_OFFICE = 20f;
	/**
	 * An office candidate also needs tracked points around it on at least five distinct days.
	 */
	private static final int MIN_DAYS_FOR_OFFICE = 5;

	protected Context context;
	private LocationPointMap tracker;
	private Location homeLocation;
	private boolean homeConfirmed = false;
	/**
	 * The current home's score, which a new candidate must beat; it is refreshed from the tracker
	 * whenever a home is loaded or compared.
	 */
	private float homeAccuracy = MIN_SCORE_HOME;
	private Location officeLocation;
	private boolean officeConfirmed = false;

	private static final long sevenDayMillis  = TimeUnit.DAYS.toMillis(7);
	private static final long fourteenDayMillis  = TimeUnit.DAYS.toMillis(14);

	public HomeOfficeDetector(Context context, LocationPointMap tracker) {
		this.context = context;
		this.tracker = tracker;
		// Loads the stored office and home before the first update. A subclass that overrides
		// reload replaces this step.
		reload();
	}


	/**
	 * Re-reads the current home's score first, because the tracker's points change over time. The
	 * candidate replaces the home only when its score is strictly higher: if the home scores 30, a
	 * 31 moves it and a 30 does not.
	 */
	private boolean tryUpdateHome(Location location, float score) {
		homeAccuracy = tracker.getPointsAround(homeLocation);
		if (score > homeAccuracy) {
			setHome(location, score);
			return true;
		}
		return false;
	}

	/**
	 * Clears only an unconfirmed office and asks HomesDao to delete unconfirmed records; a
	 * confirmed office at the same place is kept.
	 */
	private void clearOfficeAt(Location location) {
		if (officeLocation != null && !officeConfirmed) {
			if (LocationPointMap.isNearby(location, officeLocation)) {
				// unconfirmed office lies at the home location. reset it
				officeLocation = null;
				officeConfirmed = false;

				HomesDao.deleteUnconfirmedHomes(context);
			}
		}
	}

	/**
	 * Returning true stops the office check. Checks run in order: being near the current home wins
	 * first; next, a confirmed home with no nearby points for seven days may be replaced by a
	 * strong enough fix; otherwise the first-home rules apply.
	 */
	private boolean checkHome(Location location, float score) {
		// near present home
		if (homeLocation != null && LocationPointMap.isNearby(location, homeLocation)) return true;
		// 家が設定済みの場合、七日間、家付近を通過記録がない場合は家を無視して記録を参照する
		if (homeConfirmed && isHomeStale(homeLocation))
			return checkHomeAccurate(location, score);
		return checkFirstHome(location, score);
	}

	/**
	 * With no home this returns true even when the score is too low to set one, so no office is
	 * considered before a home exists. A confirmed home blocks changes, and an unconfirmed one
	 * moves to a higher-scoring fix.
	 */
	private boolean checkFirstHome(Location location, float score) {
		if (homeLocation == null) {
			// set home!
			if (score > MIN_SCORE_HOME) setHome(location, score);
			return true;
		}
		if (homeConfirmed) {
			return false;
		}
		// update home if accurate
		return tryUpdateHome(location, score);
	}

	private boolean checkHomeAccurate(Location location, float score) {
		// update home if accurate
		if (score > MIN_SCORE_HOME) return tryUpdateHome(location, score);
		return false;
	}

	/**
	 * Requires a home. A fix near the current office is accepted as it is. A fix near any deleted
	 * office is rejected before the staleness and first-office rules run.
	 */
	private boolean checkOffice(Location location, float score) {
		// require home!
		if (homeLocation == null) return false;
		// near present office
		if (officeLocation != null) {
			if (LocationPointMap.isNearby(location, officeLocation))
				return true;
		}
		// near dropped office
		for (Location loc : (List<Location>) getDeletedOffices(context)) {
			if (LocationPointMap.isNearby(location, loc)) {
				DebugLog.debugLog(TAG, "location is maybe not office");
				return false; // not office
			}
		}
		// 職場が確定済みでも、十四日間、職場付近を通過記録がない場合は職場設定をし直す
		if (officeConfirmed && isOfficeStale(officeLocation))
			return checkOfficeAccurate(location, score);
		return checkFirstOffice(location, score);
	}

	private boolean checkFirstOffice(Location location, float score) {
		// The day count is taken around the candidate spot, not around the existing office.
		boolean minDays = tracker.getUniqueDaysAround(location) >= MIN_DAYS_FOR_OFFICE;
		if (officeLocation == null) {
			if (score > MIN_SCORE_OFFICE && minDays) setOffice(location);
			// Returns true even when no office is set because the score or the day count fell
			// short.
			return true;
		}
		if (officeConfirmed) {
			return false;
		}
		// update office if more accurate and more attended
		if (score > tracker.getPointsAround(officeLocation) && minDays) {
			setOffice(location);
			return true;
		}
		return false;
	}

	private boolean checkOfficeAccurate(Location location, float score) {
		if (score > MIN_SCORE_OFFICE) {
			setOffice(location);
			return true;
		}
		return false;
	}

	/**
	 * Static and synchronized on the class, as is addDeletedOffice, so within this process a read
	 * and an append never interleave. If the JSON is malformed, it returns the entries parsed
	 * before the error, possibly none.
	 */
	public static synchronized List getDeletedOffices(Context context) {
		List offices = new ArrayList();
		String json = PreferenceManager.getDefaultSharedPreferences(context).
				getString("deleted_office", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				for (int index = 0; index < array.length(); index++) {
					JSONObject o = array.getJSONObject(index);
					double latitude = o.getDouble("latitude");
					double longitude = o.getDouble("longitude");
					String provider = o.getString("provider");
					Location location = new Location(provider);
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					offices.add(location);
				}
			} catch (JSONException e) {
				DebugLog.logError(TAG, "getDeletedOffice:json error");
			}
		}
		return offices;
	}

	private boolean isHomeStale(Location location) {
		long t = tracker.getLatestTimestampAround(location);
	    // ７日間、家付近を通過記録がない場合は家を再設定するようにする
		if (System.currentTimeMillis() - t > sevenDayMillis)
			return true;
		else
			return false;
	}

	private boolean isOfficeStale(Location location) {
		long t = tracker.getLatestTimestampAround(location);
		// １４日間、職場付近を通過記録がない場合は職場を再設定するようにする
		if (System.currentTimeMillis() - t > fourteenDayMillis)
			return true;
		else
			return false;
	}

	private void loadHome() {
		LandmarkHomeData h = HomesDao.getHomeRecord(context);
		if (h == null) {
			this.homeLocation = null;
			this.homeConfirmed = false;
			this.homeAccuracy = MIN_SCORE_HOME;
			return;
		}
		this.homeLocation = h.getLocation();
		this.homeConfirmed = h.isConfirmed();
		// The score comes from the tracker rather than from storage, so it reflects the current
		// points.
		this.homeAccuracy = tracker.getPointsAround(homeLocation);
		// reload loads the office first, so this call can see an unconfirmed office sitting at the
		// loaded home and clear it.
		clearOfficeAt(this.homeLocation);
	}

	private void loadOffice() {
		LandmarkHomeData o = HomesDao.getOfficeRecord(context);
		if (o == null) {
			this.officeLocation = null;
			this.officeConfirmed = false;
			return;
		}
		this.officeLocation = o.getLocation();
		this.officeConfirmed = o.isConfirmed();
	}

	/**
	 * Appends one entry without checking for duplicates. If building the entry fails or the stored
	 * text is malformed, it returns without saving and the stored list stays as it was.
	 */
	public static synchronized void addDeletedOffice(Context context, Location location) {
		JSONArray array;
		JSONObject o = new JSONObject();
		try {
			o.put("provider", location.getProvider());
			o.put("latitude", location.getLatitude());
			o.put("longitude", location.getLongitude());
		} catch (JSONException e) {
			return;
		}
		String json = PreferenceManager.getDefaultSharedPreferences(context).
				getString("deleted_office", null);
		if (TextUtils.isEmpty(json)) {
			array = new JSONArray();
			array.put(o);
		} else {
			try {
				array = new JSONArray(json);
				array.put(o);
			} catch (JSONException e) {
				DebugLog.logError(TAG, "setDeletedOffice:json error");
				return;
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("deleted_office", array.toString())
				.apply();
	}

	/**
	 * Stores the record before updating the field, then drops any unconfirmed office that lies at
	 * the new home.
	 */
	private void setHome(Location location, float score) {
		homeAccuracy = score;
		recordHomeEvent(location);
		homeLocation = location;
		clearOfficeAt(location);
	}

	private void setOffice(Location location) {
		recordOfficeEvent(location);
		officeLocation = location;
	}

	private void recordHomeEvent(Location location) {
		long t = System.currentTimeMillis();
		HomesDao.insertHome(context, t, location.getLatitude(), location.getLongitude(),
				1, 0);
	}

	private void recordOfficeEvent(Location location) {
		long t = System.currentTimeMillis();
		HomesDao.insertHome(context, t, location.getLatitude(), location.getLongitude(),
				2, 0);
	}

	/**
	 * Fixes near a confirmed home or office are skipped before any scoring takes place.
	 */
	public void onLocationUpdate(Location location) {
		if (homeConfirmed && LocationPointMap.isNearby(location, homeLocation)) return;
		if (officeConfirmed && LocationPointMap.isNearby(location, officeLocation)) return;
		float score = tracker.getPointsAround(location);
		if (!checkHome(location, score)) {
			checkOffice(location, score);
		}
	}

	public boolean isEnabled() {
		return true;
	}

	public void reload() {
		loadOffice();
		loadHome();
	}
}
