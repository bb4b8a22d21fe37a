/*
 * Predicts the station where a ride will end and when, then raises an event once the user is near
 * that station around that time. A RIDE action stores the boarding fix. A later RIDE_CAR or
 * RIDE_TRAIN action runs estimateFromLocation, which loads past ride pairs that started near that
 * fix at a similar time of day, votes for the most frequent get-off landmark, averages its times,
 * and schedules a trigger three minutes early. onLocation then checks each fix against the
 * estimate and either retries a minute later, gives up, or dispatches the event. The estimate pair
 * and the boarding fix are shared across callbacks under synchronized(this), and other vehicle
 * actions or a motion-state change reset them.
 */
package jp.co.welrirel.android.environment.catcher.getoffstation;

import app.citycode.LandmarkExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.LocationListener2;
import app.environment.listener.TimedLocationListener;

import app.util.EventLogger;

import app.device2.Logger2;
import app.device2.VellaNixPowerManager;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;

import tracking.TrackingSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.GetOnOffVehicles;
import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

public class GetOffStationCatcher extends AbstractCatcher implements
		VehicleActionListener, TimedLocationListener, LocationListener2 {

	/**
	 * Built with the no-argument constructor, so it uses the Looper of the thread that constructs
	 * this catcher; it is passed when unregistering catchers.
	 */
	private Handler handler = new Handler();

	/**
	 * Boarding fix and its time, set on RIDE and read on RIDE_CAR or RIDE_TRAIN to start an
	 * estimate; guarded by synchronized(this) and cleared by onStationArrivedEarly.
	 */
	private Location lastLocation = null;
	private long lastLocationTime = 0;

	// estimatedStationとestimatedTimeは常にセットで扱う。
	// estimatedStationもしくはestimatedTimeを変更するすべての場所はsynchronizedで排他制御すること。
	private LandmarkStationData estimatedStation = null;
	private long estimatedTime = 0;

	/**
	 * Both are null-checked before use: motionListener is null when its callback class cannot be
	 * loaded, and the pair is registered in onCatcherStart and removed in onCatcherStop.
	 */
	private VellaNixPowerManager motionMonitor;
	private VellaNixCallback motionListener;

	private static final String TAG = "GetOffStationCatcher";

	// 推定駅のトリガーと位置情報の要求を解除する。
	private void registerLocationListeners() {
		// Clears any trigger time first, then stops this catcher's location requests for both
		// providers.
		TrackingSettings.clearTrigger(this.getContext());

		final List<String> providers = Arrays.asList(
				"Location", "LocationAlways");
		this.getSensor().stopCatchers(providers, this);
	}

	public static String getCatcherName() {
		return "GetOffStation";
	}

	// 直近timeWindowの間のWalk/StopVehiclesデータからLandmarkIDを取得する。
	private List<String> queryLandmarkIds(long time, long timeWindow) {
		// Only WALK or STOP records that have a landmark and fall in the inclusive range [time -
		// timeWindow, time] count.
		final String WHERE1 =
				"VEHICLETYPE"
			+	" IN (" + Integer.toString(VehicleData.VehicleType.WALK.toInteger()) + "," + Integer.toString(VehicleData.VehicleType.STOP.toInteger()) + ")"
			+	" AND " + "LANDMARKID" + " IS NOT NULL"
			+	" AND " + "TIMESTAMP"
			+	" BETWEEN ? AND ?";

		final List<String> landmarkIds = new ArrayList<String>();
		final Cursor c = this.getContext().getContentResolver().query(Vehicles.URI,
				null, WHERE1,
				new String[] {
					String.valueOf(time - timeWindow), String.valueOf(time),
				}, null);
		// A null cursor yields an empty list, which loadVehicleData treats as nothing to exclude.
		if (c == null) {
			return landmarkIds;
		}
		while (c.moveToNext()) {
			final String  landmarkId = c.getString(c.getColumnIndexOrThrow("LANDMARKID"));
			// Keeps first-seen order and drops duplicate IDs.
			if (!landmarkIds.contains(landmarkId)) {
				landmarkIds.add(landmarkId);
			}
		}
		c.close();
		return landmarkIds;
	}

	// 時刻からその日の0:00:00.000以降の経過時間（ミリ秒）を取り出す。
	private long getTimeOfDayMillis(long timeMillis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);

		// The clone keeps the original instant while the copy moves to local midnight in the
		// default time zone; e.g. 08:30:15.250 gives 30615250 ms.
		final Calendar dayStart = (Calendar) cal.clone();
		dayStart.set(Calendar.HOUR_OF_DAY, 0);
		dayStart.set(Calendar.MINUTE, 0);
		dayStart.set(Calendar.SECOND, 0);
		dayStart.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis() - dayStart.getTimeInMillis();
	}

	// 予想時刻より前に駅に着いたとみなし、推定をリセットする。
	private void onStationArrivedEarly() {
		LandmarkStationData estimateStation;
		synchronized (this)
		{
			// Snapshots the estimate under the lock for the log check below, and forgets the
			// boarding fix so a later RIDE_CAR or RIDE_TRAIN finds no location and cannot estimate
			// from it.
			estimateStation = estimatedStation;

			lastLocation = null;
			lastLocationTime = 0;
		}
		registerLocationListeners();
		// The message is logged only when an estimate was pending; the trigger is cancelled and
		// the estimate cleared either way.
		if (estimateStation != null) {
			final String msg = "Arrive at Station before estimated time.";
			Logger2.debug(TAG, msg);
			EventLogger.logMessage(TAG + ": " + msg);
		}
		clearEstimate();
	}

	// 現在地付近から乗車した過去の乗車・降車のVehicleDataを対のリストとして取り出す。
	private boolean loadVehicleData(Location estimateLocation, long searchTime,
			List<VehicleData> listFrom, List<VehicleData> listTo, List<String> landmarkIds) {
		// Returns false and leaves the lists untouched on null input or any query failure;
		// estimateFromLocation ignores the result because estimateStation rechecks the list sizes.
		if (estimateLocation == null || listFrom == null || listTo == null) {
			return false;
		}

		final double latitude    = estimateLocation.getLatitude();
		final double longitude   = estimateLocation.getLongitude();

		// Builds a box of ±1500 m around the fix; at latitude 35° deltaY ≈ 0.01347° and deltaX ≈
		// 1500 / (0.8192 × 111319.7) ≈ 0.01645°.
		final double searchRadius = 1500.0;  // 単位:m
		// 緯度1度あたりの距離(m)で割って度に換算する
		final double deltaY = searchRadius / 111319.71768607631;
		// 経度は緯度に応じて1度あたりの距離が縮む
		final double deltaX = searchRadius / (Math.cos(Math.PI * latitude / 180.0) * 111319.71768607631);

		// 読み込むデータの条件となるwhere句
		// ・検索時刻より100日前以降のデータ
		// ・乗車位置が現在地の周辺にあるデータ
		// ・乗車時刻と検索時刻のその日の時刻の差が10分以内（日をまたぐ場合を含む）
		// ・降車駅が指定のLandmarkIDに含まれないデータ
		final String WHERE1 = "strftime('%s', ? / 1000, 'unixepoch', '-100 days') * 1000 < VEHICLEDATA_FROM_TIMESTAMP"
				+ " AND VEHICLEDATA_FROM_TIMESTAMP < VEHICLDEDATA_TO_TIMESTAMP"
				+ " AND VEHICLEDATA_FROM_LATITUDE BETWEEN ? AND ?"
				+ " AND VEHICLEDATA_FROM_LONGITUDE BETWEEN ? AND ?"
				+ " AND abs(((VEHICLEDATA_FROM_TIMESTAMP / 1000) - strftime('%s', VEHICLEDATA_FROM_TIMESTAMP / 1000, 'unixepoch', 'start of day'))"
				+ " - ((? / 1000) - strftime('%s', ? / 1000, 'unixepoch', 'start of day'))) NOT BETWEEN 600 AND 85800"
				+ " AND VEHICLDEDATA_TO_LANDMARKID";

		final String WHERE2 = "strftime('%s', ? / 1000, 'unixepoch', '-100 days') * 1000 < VEHICLEDATA_FROM_TIMESTAMP"
				+ " AND VEHICLEDATA_FROM_TIMESTAMP < VEHICLDEDATA_TO_TIMESTAMP"
				+ " AND VEHICLEDATA_FROM_LATITUDE BETWEEN ? AND ?"
				+ " AND VEHICLEDATA_FROM_LONGITUDE BETWEEN ? AND ?"
				+ " AND abs(((VEHICLEDATA_FROM_TIMESTAMP / 1000) - strftime('%s', VEHICLEDATA_FROM_TIMESTAMP / 1000, 'unixepoch', 'start of day'))"
				+ " - ((? / 1000) - strftime('%s', ? / 1000, 'unixepoch', 'start of day'))) NOT BETWEEN 600 AND 85800"
				+ " AND VEHICLDEDATA_TO_LANDMARKID IS NOT NULL";

		// WHERE1 ends with the column name so that NOT IN (ids) can be appended; with no IDs
		// WHERE2 only requires a non-null get-off landmark. The time-of-day test keeps differences
		// under 600 s or over 85800 s, i.e. within 10 minutes across midnight: a row at 23:55
		// (86100 s) matches a search at 00:03 (180 s) because 85920 exceeds 85800.
		String WHERE = WHERE1;
		if ((null != landmarkIds) && !landmarkIds.isEmpty()) {
			final String landmarkIdsStr = "(" + TextUtils.join(",", landmarkIds) + ")";
			WHERE += " NOT IN " + landmarkIdsStr;
		} else {
			WHERE = WHERE2;
		}

		final String ORDER = "_id DESC";

		// The seven arguments bind in order: search time for the 100-day cutoff, the latitude and
		// longitude bounds, then the search time twice for its time of day.
		Cursor c = this.getContext().getContentResolver().query(GetOnOffVehicles.URI,
				null, WHERE,
				new String[] {
					String.valueOf(searchTime),
					String.valueOf(latitude - deltaY), String.valueOf(latitude + deltaY),
					String.valueOf(longitude - deltaX), String.valueOf(longitude + deltaX),
					String.valueOf(searchTime),
					String.valueOf(searchTime)}, ORDER);
		if (null == c) {
			return false;
		}
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		// At least two pairs are required because estimateStation builds its threshold from the
		// second-ranked score.
		if (c.getCount() < 2) {
			c.close();
			return false;
		}

		int fromType, toType;
		int fromLat, toLat;
		int fromLon, toLon;
		int fromTime, toTime;
		int fromAccuracy, toAccuracy;
		int fromLandmarkId, toLandmarkId;
		// Any missing column aborts the whole load and closes the cursor.
		try {
			fromType     = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_VEHICLETYPE");
			fromLat      = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_LATITUDE");
			fromLon      = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_LONGITUDE");
			fromTime     = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_TIMESTAMP");
			fromAccuracy = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_ACCURACY");
			fromLandmarkId = c.getColumnIndexOrThrow("VEHICLEDATA_FROM_LANDMARKID");
			toType       = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_VEHICLETYPE");
			toLat        = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_LATITUDE");
			toLon        = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_LONGITUDE");
			toTime       = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_TIMESTAMP");
			toAccuracy   = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_ACCURACY");
			toLandmarkId = c.getColumnIndexOrThrow("VEHICLDEDATA_TO_LANDMARKID");
		} catch (IllegalArgumentException e) {
			c.close();
			return false;
		}

		// Lists are cleared only after the query succeeds, and each row adds one entry to both, so
		// index i in listFrom and listTo belongs to the same ride.
		listFrom.clear();
		listTo.clear();
		do {
			final VehicleData.VehicleType typeFrom = VehicleData.VehicleType.parseType(c.getInt(fromType));
			final double latitudeFrom = c.getDouble(fromLat);
			final double longitudeFrom = c.getDouble(fromLon);
			final long timestampFrom = c.getLong(fromTime);
			final int accuracyFrom = c.getInt(fromAccuracy);
			final String landmarkIdFrom = c.getString(fromLandmarkId);

			final VehicleData.VehicleType typeTo = VehicleData.VehicleType.parseType(c.getInt(toType));
			final double latitudeTo = c.getDouble(toLat);
			final double longitudeTo = c.getDouble(toLon);
			final long timestampTo = c.getLong(toTime);
			final int accuracyTo = c.getInt(toAccuracy);
			final String landmarkIdTo = c.getString(toLandmarkId);

			listFrom.add(new VehicleData(typeFrom, accuracyFrom, latitudeFrom, longitudeFrom, timestampFrom, landmarkIdFrom));
			listTo.add(new VehicleData(typeTo, accuracyTo, latitudeTo, longitudeTo, timestampTo, landmarkIdTo));
		} while (c.moveToNext());
		c.close();

		return true;
	}

	private void clearEstimate()
	{
		synchronized (this) {
			estimatedStation = null;
			estimatedTime = 0;
		}
	}

	/**
	 * Schedules a trigger at estimatedTimestamp and stops location requests until it fires;
	 * returns false and schedules nothing when there is no estimate, the station has no location,
	 * or the time has already passed.
	 */
	private boolean scheduleEstimateTrigger(long estimatedTimestamp) {
		LandmarkStationData estimateStation;
		synchronized (this) {
			estimateStation = estimatedStation;
		}
		if ((estimateStation == null) || (estimateStation.getLocation() == null) || (estimatedTimestamp < System.currentTimeMillis())) {
			return false;
		}

		final List<String> providers = Arrays.asList(
				"Location", "LocationAlways");
		this.getSensor().unregisterCatchers(providers, this, handler);
		TrackingSettings.setTrigger(getContext(), estimatedTimestamp);
		return true;
	}

	// その日の時刻 (ms単位) を1日周期の角度として平均する
	private long averageTimeOfDay(List<Long> tsList) {
		// estimateStation never passes an empty list, because the winning landmark has at least
		// one vote and so one time.
		if ((null == tsList) || (tsList.size() == 0)) {
			throw new IllegalArgumentException("Error: times is null or size of times is 0");
		}

		double sumSin = 0;
		double sumCos = 0;
		for(long ts : tsList) {
			// Maps the time of day onto a circle so that 23:50 and 00:10 average to midnight
			// rather than noon.
			double rad = (Math.PI * 2) * ts / (24 * 60 * 60 * 1000);
			sumSin += Math.sin(rad);
			sumCos  += Math.cos(rad);
		}
		// atan2 returns -π..π, so a negative angle gives a negative offset; adding one day and
		// taking the remainder folds it into [0, 1 day). E.g. an angle of -π/72 gives -600000 ms,
		// plus 86400000 is 85800000, which is 23:50.
		long resultTsInDay = (long)((Math.atan2(sumSin, sumCos) * (24 * 60 * 60 * 1000)) / (Math.PI * 2)) + (24 * 60 * 60 * 1000);
		return resultTsInDay % (24 * 60 * 60 * 1000);
	}

	/**
	 * Timed location updates are not used; estimation runs from vehicle actions and checking from
	 * onLocation.
	 */
	@Override
	public void onTimedLocation(Location location, long timestamp) {
	}

	/**
	 * Runs the three steps for a boarding fix; the outcome is returned and also left in
	 * estimatedStation and estimatedTime.
	 */
	public boolean estimateFromLocation(Location location, long timestamp) {
		final List<VehicleData> listFrom  = new ArrayList<VehicleData>();
		final List<VehicleData> listTo    = new ArrayList<VehicleData>();

		final long timeWindow = 10 /* min */ * 60 * 1000;
		// Landmarks where the user walked or stopped in the 10 minutes before boarding are
		// excluded as get-off candidates.
		final List<String> listLandmarkId = queryLandmarkIds(timestamp, timeWindow);
		loadVehicleData(location, timestamp, listFrom, listTo, listLandmarkId);
		return estimateStation(location, timestamp, listFrom, listTo);
	}

	/**
	 * Clears any previous estimate first, so each early return leaves none; on success both fields
	 * are set together under the lock at the end.
	 */
	public boolean estimateStation(Location location, long timestamp, final List<VehicleData> listFrom, final List<VehicleData> listTo) {
		synchronized (this) {
			estimatedStation = null;
			estimatedTime = 0;
		}
		if ((location == null) || (listFrom == null) || (listTo == null)) {
			return false;
		}

		// ToとFromは対の関係のため、arsize1が2未満だとペアが無いケースが存在することになる。
		// よって以降はlistTo/listFrom共に2以上かつ同じサイズであるかのように扱う。
		final int arSize1 = listFrom.size();
		final int arSize2 = listTo.size();

		if ((arSize1 < 2) || (arSize2 < 2) || (arSize1 != arSize2)) {
			return false;
		}

		final List<Double> distances = new ArrayList<Double>(arSize1);
		{
			final double latitude        = location.getLatitude();
			final double longitude       = location.getLongitude();
			final float[]  distanceResult = new float[3];

			final long time = getTimeOfDayMillis(timestamp);
			// 距離(m)の二乗と、重みを掛けたその日の時刻の差(ms)の二乗との和を評価値とする。
			for (final VehicleData data1 : listFrom) {
				Location.distanceBetween(latitude, longitude, data1.getLatitude(), data1.getLongitude(), distanceResult);
				final double distance1 = distanceResult[0];
				final double timeSub1 = time - getTimeOfDayMillis(data1.getTimestamp());

				// With per = 5e-06 a 60 s gap (60000 ms) adds 18000, about the same as 134 m of
				// distance; the time difference is not wrapped around midnight.
				final double per = 5e-06;

				final double distance = (distance1 * distance1) + (per * timeSub1 * timeSub1);
				distances.add(Double.valueOf(distance));
			}
		}

		// Stays infinite if the second-smallest score already exceeds the threshold, which makes
		// the check below return false.
		double baseValue = Double.POSITIVE_INFINITY;
		{
			// distancesはそのままにしたい
			final List<Double> distancesSort = new ArrayList<Double>(distances);
			Collections.sort(distancesSort);

			// 昇順で2番目から最大5番目までのうち、閾値以下で最も大きい評価値を基準値とする。
			final double baseValueSample = 4.05E06;

			// The threshold 4.05E06 equals about 2012 m of distance alone, or 15 minutes of time
			// alone (5e-06 × 900000² = 4.05E06). E.g. sorted scores [1e5, 2e5, 3e6, 5e6] give
			// baseValue 3e6, so the three lowest records vote.
			final int sort2Limit = Math.min(distancesSort.size(), 5);
			for (int range = 1; range < sort2Limit; ++range) {
				final double nearDistance = distancesSort.get(range);
				if (baseValueSample < nearDistance) {
					break;
				}
				baseValue = nearDistance;
			}
			if (baseValueSample < baseValue) {
				return false;
			}
		}

		final Map<String, Integer> counter = new HashMap<String, Integer>();
		final List<Integer> measure = new ArrayList<Integer>();
		// Every record scoring at or below baseValue votes for its get-off landmark; measure keeps
		// their indices for the time average.
		for (int index1 = 0; index1 < distances.size(); ++index1) {
			final double distance = distances.get(index1);
			if (distance <= baseValue) {
				measure.add(Integer.valueOf(index1));
				final String landmarkId = listTo.get(index1).getLandmarkID();
				if (!counter.containsKey(landmarkId)) {
					counter.put(landmarkId, 1);
				} else {
					counter.put(landmarkId, counter.get(landmarkId).intValue() + 1);
				}
			}
		}

		// 最も多く降車した駅を選ぶ
		Map.Entry<String, Integer> largestEntry = null;
		for (final Map.Entry<String, Integer> entry : counter.entrySet()) {
			// The strict comparison keeps the first entry seen on a tie, so ties depend on HashMap
			// iteration order.
			if ((largestEntry == null) || (largestEntry.getValue() < entry.getValue())) {
				largestEntry = entry;
			}
		}
		if (largestEntry == null) {
			return false;
		}

		// Only voters that got off at the winning landmark contribute their time of day.
		final List<Long> timeList = new ArrayList<Long>(measure.size());
		for(final int index1 : measure) {
			if (listTo.get(index1).getLandmarkID().equals(largestEntry.getKey())) {
				timeList.add(getTimeOfDayMillis(listTo.get(index1).getTimestamp()));
			}
		}
		final long measureTime = averageTimeOfDay(timeList);

		// The target date is today, or tomorrow when the averaged time is earlier in the day than
		// the current time; e.g. boarding at 23:40 with an average of 00:05 targets tomorrow at
		// 00:05.
		final Calendar currentCal = Calendar.getInstance();
		currentCal.setTimeInMillis(timestamp);
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		if (measureTime < getTimeOfDayMillis(timestamp)) { currentCal.add(Calendar.DAY_OF_MONTH, 1); }

		// A winning ID that resolves to no station ends with no estimate set.
		final LandmarkStationData estimateStation = LandmarkExplorer.findStationById(getContext(), largestEntry.getKey());
		if (estimateStation == null) {
			return false;
		}
		final long estimatedTimestamp = currentCal.getTimeInMillis() + measureTime;
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		final String dateStr = df.format(new Date(estimatedTimestamp));
		Logger2.debug(TAG, "ESTIMATE, GET OFF STATION ID: " + estimateStation.getLandmarkId() + ", TIME: " + dateStr);
		EventLogger.logMessage("ESTIMATE, GET OFF STATION NAME: " + estimateStation.getName() + ", TIME: " + dateStr);

		synchronized (this) {
			estimatedStation = estimateStation;
			estimatedTime = estimatedTimestamp;
		}

		return true;
	}

	@Override
	public int onCatcherStart() {
		this.motionMonitor = VellaNixPowerManager.getInstance(getContext());

		try {
			// The callback is created inside the try so that a NoClassDefFoundError leaves
			// motionListener null and motion checks off, while start-up continues.
			this.motionListener = new VellaNixCallback() {
				// Starts at 0, so the first reading can never count as an arrival.
				private int lastValue = 0;
				@Override
				public void onVellaNixChanged(VellaNixReading reading) {
					if (reading == null) { return; }
					final int values1 = reading.getValue();
					// 状態3/4から0/1に変わったら駅に着いたとみなす
					if ((lastValue == 3 || lastValue == 4) &&
						(values1 == 1  || values1 == 0))
					{
						onStationArrivedEarly();
					}
					lastValue = values1;
				}
			};
		} catch (NoClassDefFoundError e) {
			this.motionListener = null;
		}
		if ((this.motionMonitor != null) && (this.motionListener != null)) {
			this.motionMonitor.registerListener(this.motionListener, 0, 0L, 0L);
		}

		// Drops registrations left from a previous run, then cancels any leftover trigger, before
		// the base class starts the catcher.
		this.getSensor().unregisterAll(this, handler);
		registerLocationListeners();
		return super.onCatcherStart();
	}

	@Override
	public int onCatcherStop() {
		// Stops location catchers, then the motion callback, then cancels the trigger.
		this.getSensor().stopAllCatchers(this);

		if ((this.motionMonitor != null) && (this.motionListener != null)) {
			this.motionMonitor.unregisterListener(this.motionListener, 0);
		}

		registerLocationListeners();
		return super.onCatcherStop();
	}

	@Override
	public void onVehicleAction(VehicleAction action, Location location, long timestamp,
			int state, String stateName) {
		// RIDE only records the fix; RIDE_CAR and RIDE_TRAIN estimate from it; any other action
		// resets the estimate.
		switch (action) {
		case RIDE:
			if (location != null) {
				synchronized (this)
				{
					lastLocation = location;
					lastLocationTime = timestamp;
				}
			}
			break;
		case RIDE_CAR:
		case RIDE_TRAIN:
		{
			LandmarkStationData estimateStation;
			Location lastLoc;
			long lastTime;

			synchronized (this)
			{
				estimateStation = estimatedStation;
				lastLoc  = lastLocation;
				lastTime = lastLocationTime;
			}

			// Estimating only when none is pending keeps repeated ride actions from replacing an
			// estimate and its trigger. If estimation fails the station is null, so scheduling
			// below returns false and sets nothing.
			if (estimateStation == null) {
				estimateFromLocation(lastLoc, lastTime);

				long estimatedTimestamp;
				synchronized (this) {
					estimatedTimestamp = estimatedTime;
				}
				// The trigger fires 3 minutes before the estimated time, the point from which
				// onLocation starts handling fixes.
				scheduleEstimateTrigger(estimatedTimestamp - 180000);  // 3分 = 180000ミリ秒
			}
			break;
		}
		default:
			onStationArrivedEarly();
			break;
		}
	}

	@Override
	public void onLocation(Location location, long timestamp) {
		LandmarkStationData estimatedStationCopy;
		long                estimatedTimeCopy;
		// Copies the pair under the lock so both values come from the same estimate.
		synchronized (this) {
			estimatedStationCopy = estimatedStation;
			estimatedTimeCopy    = estimatedTime;
		}

		// A fix with no usable estimate cancels the trigger and location requests.
		if ((estimatedStationCopy == null) || (estimatedStationCopy.getLocation() == null)) {
			Logger2.debug(TAG, "cancel trigger. estimated statin is null.");
			registerLocationListeners();
			clearEstimate();
			return;
		}

		// 処理を行う時間かの判定
		if ((timestamp + 180000) < estimatedTimeCopy) {
			// Fixes more than 3 minutes before the estimated time are ignored without cancelling
			// anything.
			return;
		}

		// Each path below either reschedules or clears, so the current trigger and location
		// requests are stopped first.
		registerLocationListeners();

		if (location == null) {
			// Until 3 minutes after the estimated time a missing fix retries one minute later;
			// after that the estimate is dropped.
			if (timestamp < estimatedTimeCopy + 180000) {
				scheduleEstimateTrigger(timestamp + 60000);
			} else {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
				final String estimatedTimeStr = df.format(new Date(estimatedTimeCopy));
				final String currentTimeStr = df.format(new Date(timestamp));
				Logger2.debug(TAG, "stop trigger. estimated time: " + estimatedTimeStr + ", current time: " + currentTimeStr);
				clearEstimate();
			}
			return;
		}

		final Location estimateLocation = estimatedStationCopy.getLocation();
		final double distance = location.distanceTo(estimateLocation);
		// Over 6 km from the station ends the estimate; 3 to 6 km retries each minute until 3
		// minutes past the estimated time; within 3 km fires the event. E.g. with an estimate at
		// 08:00, a fix 4 km away at 08:02 reschedules for 08:03, while the same fix at 08:04
		// clears it.
		if (6000 < distance) {
			Logger2.debug(TAG, "stop trigger. estimated location (" + estimateLocation.getLatitude() + ", " + estimateLocation.getLongitude()
					+ "), current location (" + location.getLatitude() + ", " + location.getLongitude() + ")");
			clearEstimate();
		} else if (3000 < distance) {
			if (timestamp < estimatedTimeCopy + 180000) {
				scheduleEstimateTrigger(timestamp + 60000);
				Logger2.debug(TAG, "repeat trigger. estimated location (" + estimateLocation.getLatitude() + ", " + estimateLocation.getLongitude()
						+ "), current location (" + location.getLatitude() + ", " + location.getLongitude() + ")");
			} else {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
				final String estimatedTimeStr = df.format(new Date(estimatedTimeCopy));
				final String currentTimeStr = df.format(new Date(timestamp));
				Logger2.debug(TAG, "stop trigger. estimated time: " + estimatedTimeStr + ", current time: " + currentTimeStr);
				clearEstimate();
			}
		} else {
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
			final String dateStr = df.format(new Date(estimatedTimeCopy));
			Logger2.debug(TAG, "SPEAK, GET OFF STATION ID: " + estimatedStationCopy.getLandmarkId() + ", TIME: " + dateStr);
			EventLogger.logMessage("SPEAK, GET OFF STATION NAME: " + estimatedStationCopy.getName() + ", TIME: " + dateStr);

			// The event carries the landmark ID and estimated time; clearing afterwards makes the
			// next fix cancel instead of firing again.
			final Bundle extras = new Bundle();
			extras.putString("estimatedStationID", estimatedStationCopy.getLandmarkId());
			extras.putLong("estimatedTime", estimatedTimeCopy);
			this.dispatchEvent(GetOffStationCatcher.getCatcherName(), extras);
			clearEstimate();
		}
	}

	@Override
	public int getCatcherType() {
		return 3;
	}
}
