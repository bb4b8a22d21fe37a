/*
 * Learns stay points from location fixes and reports home changes. onTimedLocation treats fixes
 * within 100 m of the current anchor as one stay. On a move it scores the finished stay by its
 * length plus the usage timers' scores and adds that to a LocationPointMap. On nss devices a
 * two-hour alarm fires when no accurate fix arrives, and its receiver records the ongoing stay the
 * same way. A content observer on Homes.URI reloads the home/office detector and dispatches the
 * latest home record. onCatcherStart restores the last stored fix and sets all of this up, and
 * onCatcherStop undoes it.
 */
package jp.co.welrirel.android.environment.catcher.home;

import app.citycode.LocationPointMap;

import app.db.HomesDao;
import app.db.LocationDb;

import jp.co.welrirel.android.systemwrapper.DeviceType;

import app.environment.listener.TimedLocationListener;

import app.util.EventLogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import location.DisabledHomeOfficeDetector;
import location.HomeOfficeDetector;
import location.NightUsageTimer;
import location.StayTracker;
import location.UsageTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.Homes;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.LocationData;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class HomeCatcher extends AbstractCatcher implements TimedLocationListener {
	private PendingIntent notMoveIntent;
	private AlarmManager am;
	private static final String ACTION_NOTMOVE = "jp.co.welrirel.android.environment.catcher.home.detect_not_move";

	private HomeOfficeDetector movementDetector;
	/**
	 * Holds UsageTimer objects. It is null before createStayTrackers and after
	 * destroyStayTrackers, which is why the helpers check for null.
	 */
	private List stayTrackers;
	private StayTracker primaryStayTracker;
	private NightUsageTimer secondaryStayTracker;
	private LocationPointMap putDownDetector;
	/**
	 * Newest accepted fix. lastLocation is the anchor of the current stay and moves only when a
	 * fix lands more than 100 m from it.
	 */
	private Location currentLocation;
	private Location lastLocation;
	/**
	 * Time in milliseconds at which the current stay, or the last recorded part of it, began.
	 */
	private long lastTimestamp;

	/**
	 * Runs after every stay decision, so each stay is scored with freshly cleared timers.
	 */
	private void clearStayTrackers() {
		if (stayTrackers == null) {
			return;
		}

		Iterator iter = stayTrackers.iterator();
		while (iter.hasNext()) {
			UsageTimer t = (UsageTimer) iter.next();
			t.clear();
		}
	}

	private void destroyStayTrackers() {
		if (stayTrackers == null) {
			return;
		}

		Iterator iter = stayTrackers.iterator();
		while (iter.hasNext()) {
			UsageTimer t = (UsageTimer) iter.next();
			t.destroy();
		}

		stayTrackers.clear();
		stayTrackers = null;
	}

	private BroadcastReceiver notMoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction.equals(ACTION_NOTMOVE)) {
				long now = System.currentTimeMillis();

				if (currentLocation == null) {
					return;
				}

				movementDetector.onLocationUpdate(currentLocation);
				// Elapsed time goes in as seconds. lastTimestamp moves to now, so the next alarm
				// or move counts only the time after this record.
				recordStayPoint(currentLocation, (now - lastTimestamp) / 1000);
				lastTimestamp = now;

				// The alarm is re-armed only while no home record is found, so the periodic
				// recording continues until a home exists.
				if (HomesDao.queryHomeRecord(getContext(), 1,
						false) == null) {
					long exactTime = System.currentTimeMillis() + 7200000L;
					am.set(AlarmManager.RTC_WAKEUP, exactTime, notMoveIntent);
				}
			}
		}
	};

	private void createStayTrackers() {
		// The anonymous ArrayList also assigns the primary and secondary fields as it adds each
		// tracker.
		stayTrackers = new ArrayList() {{
			add(primaryStayTracker = new StayTracker(getContext(), 10800, 0.1f));
			add(secondaryStayTracker = new NightUsageTimer(getContext(), 10800, 0.1f, 1f));
		}};
	}

	/**
	 * Example: diff 9000 s with tracker scores summing to 0 gives 9000 / 3600 = 2.5, while diff
	 * 7199 records nothing. The trackers are cleared whether or not a point was added.
	 */
	private boolean recordStayPoint(Location location, long diff) {
		boolean result = false;

		if (diff >= 7200) {
			float score = (float) diff;

			if (stayTrackers != null) {
				Iterator iter = stayTrackers.iterator();
				while (iter.hasNext()) {
					UsageTimer t = (UsageTimer) iter.next();
					score += t.getScore();
				}
			}

			score /= 3600;

			putDownDetector.addPoint(location, score);
			EventLogger.logMessage("# stay point (" + location.getLatitude() + ", " +
					location.getLongitude() + ") +" + score);

			result = true;
		}

		clearStayTrackers();
		return result;
	}

	@Override
	public void onTimedLocation(Location location, long now) {
		if (!movementDetector.isEnabled()) {
			return;
		}

		if (location == null) {
			return;
		}

		// Fixes with accuracy worse than 100 m are ignored entirely, so they do not push back the
		// alarm either.
		if (location.getAccuracy() > 100) {
			return;
		}

		if (DeviceType.nss()) {
			// Cancelling and then setting moves the not-move alarm to two hours after this fix.
			am.cancel(notMoveIntent);
			long exactTime = System.currentTimeMillis() + 7200000L;
			am.set(AlarmManager.RTC_WAKEUP, exactTime, notMoveIntent);
		}

		if (lastLocation != null && currentLocation != null) {
			float distance[] = new float[3];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					lastLocation.getLatitude(), lastLocation.getLongitude(), distance);
			// Within 100 m of the anchor, the anchor and start time are kept so the stay keeps
			// growing, and only currentLocation is refreshed.
			if (distance[0] <= 100) {
				currentLocation = location;
				return;
			}

			movementDetector.onLocationUpdate(location);
			long diff = (now - lastTimestamp) / 1000;
			// If the clock has gone backwards, the state is left untouched.
			if (diff < 0) {
				return;
			}
			// The stay is recorded at currentLocation, which is the last fix before the move, not
			// at the new fix.
			recordStayPoint(currentLocation, diff);
		}

		// On the first fix, or after a move, the new fix becomes both the anchor and the start of
		// a new stay.
		lastLocation = location;
		currentLocation = location;
		lastTimestamp = now;
	}

	public void registerNotMoveReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_NOTMOVE);
		getContext().registerReceiver(notMoveReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	public void unregisterNotMoveReceiver() {
		getContext().unregisterReceiver(notMoveReceiver);
	}

	private ContentObserver homeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// The detector is reloaded before the latest home record is read and dispatched under
			// "HomeData".
			movementDetector.reload();

			// Notify the home change
			LandmarkHomeData data = HomesDao.getLatestHomeRecord(getContext());

			Bundle extra = new Bundle();
			extra.putParcelable("HomeData", data);
			dispatchEvent(getCatcherName(), extra);
		}
	};

	public static String getCatcherName() {
		return "Home";
	}

	@Override
	public int getCatcherType() {
		return 3;
	}

	@Override
	public int onCatcherStart() {
		putDownDetector = new LocationPointMap(getContext());

		LocationData locationData = LocationDb.getLastLocationData(getContext());
		if (locationData != null) {
			lastLocation = locationData.getLocation();
			// The stored timestamp is in seconds. For example, 1000 becomes 1000000 ms, which
			// matches the System.currentTimeMillis values compared in onTimedLocation.
			lastTimestamp = locationData.getTimestamp() * 1000L;
			currentLocation = lastLocation;
		}

		if (!EditionUtility.isLiteEdition(getContext())) {
			movementDetector = new HomeOfficeDetector(getContext(), putDownDetector);
		} else {
			movementDetector = new DisabledHomeOfficeDetector(getContext(), putDownDetector);
		}

		if (DeviceType.nss()) {
			am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(ACTION_NOTMOVE);
			intent.setPackage(getContext().getPackageName());
			// The intent is package-scoped and uses request code 0. FLAG_UPDATE_CURRENT returns
			// the matching existing PendingIntent, so am.cancel and am.set in this class act on
			// the same alarm.
			notMoveIntent = PendingIntent.getBroadcast(getContext(), 0, intent,
					PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		}

		createStayTrackers();

		ContentResolver resolver = getContext().getContentResolver();
		// notifyForDescendants is true, so changes to URIs under Homes.URI also trigger the
		// observer.
		resolver.registerContentObserver(Homes.URI, true, homeObserver);

		getSensor().unregisterAll(this, new Handler());
		movementDetector.reload();
		if (DeviceType.nss()) {
			registerNotMoveReceiver();
		}

		return 0;
	}

	@Override
	public int onCatcherStop() {
		// The teardown mirrors onCatcherStart. The not-move receiver is unregistered only on nss
		// devices, the only place it was registered.
		super.onCatcherStop();

		getSensor().stopAllCatchers(this);

		getContext().getContentResolver().unregisterContentObserver(homeObserver);

		destroyStayTrackers();

		if (DeviceType.nss()) {
			unregisterNotMoveReceiver();
		}

		return 0;
	}
}
