/*
 * Predicts the station where a ride will end and when, from past ride records that began near the
 * boarding point at a similar time of day. It then schedules a timed location check shortly before
 * that time and raises a "GetOffStation" event once the device is within 3 km of the station.
 * Vehicle actions drive the flow: RIDE records where and when boarding happened; RIDE_CAR or
 * RIDE_TRAIN runs the estimate and schedules the first check. Any other action, or an Awareness
 * fence change from vehicle to on-foot or still, ends the ride. The ride and estimate fields are
 * shared between these callbacks and read or written only inside synchronized(this).
 */
package jp.co.welrirel.android.environment.catcher.getoffstation;

import app.citycode.LandmarkExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.LocationListener2;
import app.environment.listener.TimedLocationListener;

import app.util.EventLogger;

import app.device2.Logger2;

import tracking.TrackingSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.awareness.fence.FenceState;

import java.text.DateFormat;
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
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * Get off station catcher by Awareness API
 */
public class GetOffStationCatcherbyAwareness 
		extends AbstractCatcher implements VehicleActionListener, TimedLocationListener, LocationListener2 {

	/**
	 * Handler 
	 */
	private Handler handler = new Handler();
	
    
    /**
     * Location 
     */
    private Location rideLocation = null;
    /**
     * Recognized time of the last RIDE action, paired with rideLocation; 0 with a null
     * rideLocation means no boarding is recorded.
     */
    private long rideTime = 0;
    
    /**
     * Get Off Station information
     */
    private LandmarkStationData estimatedStation = null;
    /**
     * Predicted get-off time in epoch millis; 0 while estimatedStation is null, and both are
     * always written together under the lock.
     */
    private long estimatedTime = 0;
	
	
	/**
	 * Stops listening to location updates
	 */	
	private void refreshLocationRequest() {
		// Cancels any trigger time set by startLocationTracking, then stops this listener's
		// catchers for the two permission names, so no further timed location check is pending.
		TrackingSettings.clearTrigger(getContext());
		List<String> grantedPermissions = 
			Arrays.asList("Location", "LocationAlways");
		getSensor().stopCatchers(grantedPermissions, this);
	}

	
	/**
	 * TAG
	 * @return
	 */
	public static String getTag() {
		return "GetOffStation";
    }
    
	
    /**
     * ListRecentLandmarkIds 
     * @param currentTime
     * @param timeWindow
     * @return List<String> landmarkIds
     */
    private List<String> getRecentLandmarkIds(long currentTime, long timeWindow) {
        // Collects the distinct LANDMARKID values of walk or stop records in the window ending at
        // currentTime, in first-seen order; a null cursor yields an empty list, which the caller
        // treats as nothing to exclude.
        List<String> landmarkIds = new ArrayList<>();        
        String selection =
				"VEHICLETYPE" +
				" IN (" +
						VehicleData.VehicleType.WALK.toInteger() + "," +
						VehicleData.VehicleType.STOP.toInteger() +
				") AND " +
				"LANDMARKID" +
				" IS NOT NULL" +
				" AND " +
				"TIMESTAMP" +
				" BETWEEN" +
				" ? AND ?";
		
        // Both bounds are inclusive; for example currentTime 1,000,000 with a window of 600,000
        // selects timestamps from 400,000 to 1,000,000.
        Cursor cursor = getContext().getContentResolver()
            .query(Vehicles.URI, null, 
                    selection, 
                    new String[] { String.valueOf(currentTime - timeWindow),
                    String.valueOf(currentTime) }, 
                    null);
        if (cursor == null) {
            return landmarkIds;
        }

        while(cursor.moveToNext()) {
            String landmarkId =
                cursor.getString(cursor.getColumnIndexOrThrow
                        ("LANDMARKID"));
            // The list lookup is linear, which keeps first-seen order while dropping duplicates.
            if (!landmarkIds.contains(landmarkId)) {
                landmarkIds.add(landmarkId);
            }
        }
        cursor.close();

        return landmarkIds;
    }

    /**
     * GetMillisOfDay
     * @param date
     * @return long Time
     */
    private long getMillisOfDay(long date) {
        // Returns the millis elapsed since local midnight in the default time zone for the given
        // epoch time; for example 08:30 gives 30,600,000.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(date);
        Calendar dayBegin = (Calendar)time.clone();
        dayBegin.set(Calendar.HOUR_OF_DAY, 0);
        dayBegin.set(Calendar.MINUTE, 0);
        dayBegin.set(Calendar.SECOND, 0);
        dayBegin.set(Calendar.MILLISECOND, 0);

        return (time.getTimeInMillis() - dayBegin.getTimeInMillis());
    }

    /**
     * Remembers the key of the last fence that became TRUE; it starts as DURING_STILL, so a
     * DURING_VEHICLE fence must be seen before any get-off can be reported.
     */
    private BroadcastReceiver fenceReceiver = new BroadcastReceiver() {
        private String lastFenceKey = "DURING_STILL";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("ACTION_AWARENESSFENCE_TRIGGER")) {
                return;
            }

            FenceState state = FenceState.extract(intent);
            String currentFenceKey = state.getFenceKey();
            // Fences leaving or unknown are ignored and do not update lastFenceKey, so only
            // entering a fence counts.
            if (state.getCurrentState() != FenceState.TRUE) {
                return;
            }

            // Only a move from vehicle to on-foot or still counts as getting off; a change between
            // on-foot and still does not.
            if (lastFenceKey.equals("DURING_VEHICLE") && 
                    (currentFenceKey.equals("DURING_ON_FOOT") || 
                     currentFenceKey.equals("DURING_STILL"))) {
                EventLogger.logMessage("[Awareness]Catch Get Off Train");
                Logger2.debug("GetOffStationCatcherbyAwareness", "[Awareness]onGetOffTrain");
                handleArrival();
            }
            // Any TRUE fence key is stored, so the next transition is judged against whichever
            // fence became true most recently.
            lastFenceKey = currentFenceKey;
        }
    };

    /**
     * HandleArrival
     */
    private void handleArrival() {
            // Snapshots the estimate and clears the ride under the lock, then cancels tracking
            // outside it; a non-null snapshot means the arrival came before onLocation raised its
            // event, which is only logged.
            LandmarkStationData lastEstimatedStation = null;
            synchronized (this) {
                lastEstimatedStation = estimatedStation;
                //clear ride Location Date
                rideLocation = null;
                rideTime = 0;
            }	
            refreshLocationRequest();
            if (lastEstimatedStation != null) {
                Logger2.debug("GetOffStationCatcherbyAwareness", "Arrive at Station before estimated time.");
                EventLogger.logMessage("GetOffStationCatcherbyAwareness: Arrive at Station before estimated time.");
            }
            clearEstimate();
    }

    /**
     * Search and Load the Recognized Vehicles data
     * @param currentLoc
     * @param currentTime
     * @param fromVehicles
     * @param toVehicles
     * @param excludedLandmarkIds
     * @return return Success
     */
    private boolean loadNearbyVehicles(Location currentLoc, long currentTime,
            List<VehicleData> fromVehicles, List<VehicleData> toVehicles, 
            List<String> excludedLandmarkIds) {

        // Fills the caller's lists in place with paired departure and destination records; on any
        // false return they are left as passed in, which is why estimateGetOffStation supplies
        // fresh empty lists.
        if (currentLoc == null || fromVehicles == null || toVehicles == null) {
            return false;
        }

        double latitude = currentLoc.getLatitude();
        double longitude = currentLoc.getLongitude();

        // The search box spans 1500 m each way around the current location.
        double searchDistanceBase = 1500.0;
        double radius = searchDistanceBase;
        // One degree of latitude is taken as about 111,319.7 m, and a degree of longitude shrinks
        // by cos(latitude); at 35° the offsets come to about 0.013475° of latitude and 0.01645° of
        // longitude.
        double latitudeOffset = radius / 111319.71768607631;
        double longitudeOffset = radius / 
                (111319.71768607631 * Math.cos(latitude * Math.PI / 180));

        // Keeps records whose departure falls within the last 100 days, precedes its arrival, lies
        // inside the box, and whose time of day is within 600 s of now; NOT BETWEEN 600 AND 85800
        // also admits pairs across midnight, such as 23:55 against 00:03 giving 86,220 s. The
        // seven placeholders bind in order: currentTime, latitude min and max, longitude min and
        // max, then currentTime twice.
        String selection = 
                "strftime('%s', ? / 1000, 'unixepoch', '-100 days') * 1000" + " < " +
                        "VEHICLEDATA_FROM_TIMESTAMP" + " AND " 
                + "VEHICLEDATA_FROM_TIMESTAMP" +  " < " + 
                "VEHICLDEDATA_TO_TIMESTAMP" + " AND " 
                + "VEHICLEDATA_FROM_LATITUDE" + " BETWEEN ? AND ? AND "
                + "VEHICLEDATA_FROM_LONGITUDE" + " BETWEEN ? AND ? AND "
                + "abs((("  + "VEHICLEDATA_FROM_TIMESTAMP" + " / 1000) " 
                + "- strftime('%s', " + "VEHICLEDATA_FROM_TIMESTAMP" + " / 1000, 'unixepoch', 'start of day')) " 
                + "- ((? / 1000) - strftime('%s', ? / 1000, 'unixepoch', 'start of day'))) " 
                + "NOT BETWEEN " + (10 * 60) + " AND " + (24 * 60 * 60 - 10 * 60);

        // Longitude bounds are prepared here but bound fourth and fifth, after the latitude
        // bounds, to match the placeholder order.
        String param_longitude_max = String.valueOf(longitude + longitudeOffset);
        String param_longitude_min = String.valueOf(longitude - longitudeOffset);

        // Excluded ids are joined into the SQL as they are; with an empty list the only
        // destination rule is that it is not null.
        if (excludedLandmarkIds == null || excludedLandmarkIds.isEmpty()) {
            selection += " AND " + "VEHICLDEDATA_TO_LANDMARKID" +" IS NOT NULL";
        } else {
            selection += " AND " + "VEHICLDEDATA_TO_LANDMARKID" +" NOT IN (" 
                    + TextUtils.join(",", excludedLandmarkIds) + ")";
        }

        /**
         * Access the database to get some VehicleData from the database with the given information
         */ 
        Cursor cursor = getContext().getContentResolver()
                .query(GetOnOffVehicles.URI, null, selection, 
                        new String[] {
                                String.valueOf(currentTime),
                                String.valueOf(latitude - latitudeOffset),
                                String.valueOf(latitude + latitudeOffset),
                                param_longitude_min, param_longitude_max,
                                String.valueOf(currentTime), String.valueOf(currentTime)
                        }, "_id" + " DESC");
        if (cursor == null)
            return false;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        // Fewer than two matches count as failure, the same minimum matchStationEstimate requires.
        if (cursor.getCount() < 2) {
            cursor.close();
            return false;
        }

        int fromVehicleTypeIndex;
		int fromLatitudeIndex;
		int fromLongitudeIndex;
        int fromTimestampIndex;
        int fromAccuracyIndex;
		int fromLandmarkIdIndex;

        int toVehicleTypeIndex;
		int toLatitudeIndex;
		int toLongitudeIndex;
        int toTimestampIndex;
        int toAccuracyIndex;
		int  toLandmarkIdIndex;

        // A missing column makes getColumnIndexOrThrow throw, which closes the cursor and fails
        // without touching the output lists.
        try {
            fromVehicleTypeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_VEHICLETYPE");
            fromLatitudeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_LATITUDE");
            fromLongitudeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_LONGITUDE");
            fromTimestampIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_TIMESTAMP");
            fromAccuracyIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_ACCURACY");
            fromLandmarkIdIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLEDATA_FROM_LANDMARKID");

            toVehicleTypeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_VEHICLETYPE");
            toLatitudeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_LATITUDE");
            toLongitudeIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_LONGITUDE");
            toTimestampIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_TIMESTAMP");
            toAccuracyIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_ACCURACY");
            toLandmarkIdIndex = 
                    cursor.getColumnIndexOrThrow
                    ("VEHICLDEDATA_TO_LANDMARKID");
        } catch (IllegalArgumentException e) {
            cursor.close();
            return false;
        }

        // Output lists are cleared only after every column has resolved, so each index in
        // fromVehicles matches the same row in toVehicles.
        fromVehicles.clear();
        toVehicles.clear();

        // Rows come newest first because the query sorts by _id descending; each row adds one
        // departure and one destination at the same index.
        do {
            VehicleData.VehicleType fromVehicleType = 
                    VehicleData.VehicleType.parseType(cursor.getInt(fromVehicleTypeIndex));
            double fromLatitude = cursor.getDouble(fromLatitudeIndex);
            double fromLongitude = cursor.getDouble(fromLongitudeIndex);
            long fromTimestamp = cursor.getLong(fromTimestampIndex);
            int fromAccuracy = cursor.getInt(fromAccuracyIndex);
            String fromLandmarkId = cursor.getString(fromLandmarkIdIndex);

            VehicleData.VehicleType toVehicleType = 
                    VehicleData.VehicleType.parseType(cursor.getInt(toVehicleTypeIndex));
            double toLatitude = cursor.getDouble(toLatitudeIndex);
            double toLongitude = cursor.getDouble(toLongitudeIndex);
            long toTimestamp = cursor.getLong(toTimestampIndex);
            int toAccuracy = cursor.getInt(toAccuracyIndex);
            String toLandmarkId = cursor.getString(toLandmarkIdIndex);

            fromVehicles.add(new VehicleData(fromVehicleType, fromAccuracy, fromLatitude,
                    fromLongitude, fromTimestamp, fromLandmarkId));
            toVehicles.add(new VehicleData(toVehicleType, toAccuracy, toLatitude,
                    toLongitude, toTimestamp, toLandmarkId));
        } while (cursor.moveToNext());

        cursor.close();

        return true;
    }

    /**
     * Clear Estimate Attribute
     */
    private void clearEstimate() {
        // Both fields are reset together so readers never see a station without its time.
        synchronized(this) {
            estimatedStation = null;
            estimatedTime = 0;
        }
    }
    

    /**
     * Starts location tracking at the given time, if a station is estimated
     */
    private boolean startLocationTracking(long interval) {
        // The parameter is an absolute epoch time for the next check, not a duration; nothing is
        // scheduled when there is no estimate, the station has no location, or the time is already
        // past.
        LandmarkData lastEstimatedStation = null;
        synchronized (this) {
            lastEstimatedStation = estimatedStation;
        }

        if (lastEstimatedStation == null || lastEstimatedStation.getLocation() == null) {
            return false;
        }
        
        // Past times are rejected; after a failed estimate the caller passes 0 minus 180,000,
        // which ends here.
        if (interval < System.currentTimeMillis()) {
            return false;
        }

        List<String> grantedPermissions = Arrays.asList("Location","LocationAlways");
        getSensor().unregisterCatchers(grantedPermissions,
                GetOffStationCatcherbyAwareness.this, handler);
        TrackingSettings.setTrigger(getContext(), interval);

        return true;
    }

    /**
     * averageTimeOfDay 
     * @param times
     * @return long time
     */
    private long averageTimeOfDay(List<Long> times) {
        // Averages times of day on a 24-hour circle, so 23:00 and 01:00 average to 00:00 rather
        // than 12:00; for opposite times such as 06:00 and 18:00 the sums nearly cancel and the
        // result depends on rounding.
        if (times == null || times.size() == 0) {
            throw new IllegalArgumentException("Error: times is null or size of times is 0");
        }

        double sinSum = 0.0;
        double cosSum = 0.0;
        for (Long time : times) {
            double angle = 2.0 * Math.PI * time / (24 * 60 * 60 * 1000);
            sinSum += Math.sin(angle);
            cosSum += Math.cos(angle);
        }
        // atan2 returns an angle in (-π, π], so avg can range from minus to plus half a day.
        long avg = (long)((Math.atan2(sinSum, cosSum) *  (24 * 60 * 60 * 1000) / (2 * Math.PI)));

        // Adding a day before the modulo maps negative averages into one day; for example
        // -3,600,000 becomes 82,800,000, which is 23:00.
        return (avg + (24 * 60 * 60 * 1000)) % (24 * 60 * 60 * 1000);
    }
	
	@Override
	public void onTimedLocation(Location location, long triggerTime) {
		// not used
	}
	
	
	
	/**
	 * Estimate Get Off Station 
	 * @param currentLoc
	 * @param currentTime
	 * @return return result
	 */
	public boolean estimateGetOffStation(Location currentLoc, long currentTime) {
		// The load result is not checked: on failure the lists stay empty and matchStationEstimate
		// returns false after clearing any old estimate. The 600,000 ms window excludes stations
		// visited in the last 10 minutes as destinations.
		List<VehicleData> fromVehicles = new ArrayList<VehicleData>();
		List<VehicleData> toVehicles = new ArrayList<VehicleData>();
		List<String> recentLandmarkIds = getRecentLandmarkIds(currentTime, 600000L);

		loadNearbyVehicles(currentLoc, currentTime, fromVehicles, toVehicles, recentLandmarkIds);
		return matchStationEstimate(currentLoc, currentTime, fromVehicles, toVehicles);
	}

    /**
     * Matching Station Estimate
     * @param currentLoc
     * @param currentTime
     * @param fromVehicles
     * @param toVehicles
     * @return boolean result
     */
    public boolean matchStationEstimate(Location currentLoc, long currentTime,
            List<VehicleData> fromVehicles, List<VehicleData> toVehicles) {

        /**
         * Clean Estimated Information
         */
        synchronized(this) {
            // Clearing first means every false return below leaves no estimate behind.
            estimatedStation = null;
            estimatedTime = 0;
        }

        /**
         * When the recognized information is insufficient, failed to estimate
         */
        if (currentLoc == null || fromVehicles == null || toVehicles == null
                || fromVehicles.size() < 2 || toVehicles.size() < 2
                || fromVehicles.size() != toVehicles.size()) {
            return false;
        }

        /**
         * Start using the algorithm to estimate
         */ 

        //Calc target function
        List<Double> evaluations = new ArrayList<Double>(fromVehicles.size());
        // Each departure record is scored as its squared distance in meters plus 0.000005 times
        // the squared difference in time of day in millis; for example 100 m and 5 minutes score
        // 10,000 + 450,000 = 460,000. The time difference does not wrap, so 23:59 against 00:01
        // counts as nearly a full day apart.
        double latitude = currentLoc.getLatitude();
        double longitude = currentLoc.getLongitude();
        // Location.distanceBetween writes the distance in meters into index 0 of this array.
        float[] distance = new float[3];
        long millisOfCurrentTime = getMillisOfDay(currentTime);
        for(VehicleData vehicleData : fromVehicles) {
            Location.distanceBetween(latitude, longitude, vehicleData.getLatitude(),
                    vehicleData.getLongitude(), distance);
            double deltaR = distance[0];
            double deltaT =
                millisOfCurrentTime - getMillisOfDay(vehicleData.getTimestamp());
            double evaluation = deltaR * deltaR + 0.000005 * deltaT * deltaT;
            evaluations.add(evaluation);
        }

        List<Double> tempEvaluations = new ArrayList<Double>(evaluations);
        Collections.sort(tempEvaluations);
        // upper bound of an acceptable evaluation
        double threshold = Double.POSITIVE_INFINITY;
        // The threshold becomes the largest of the second to fifth lowest scores that does not
        // exceed 4.05E06, which is about 2012 m with no time gap or 15 minutes with no distance.
        // For example sorted scores 1e5, 2e5, 3e6, 5e6 give a threshold of 3e6 and three eligible
        // records.
        for (int i = 1, max = Math.min(tempEvaluations.size(), 5); i < max; ++i) {
            double evaluation = tempEvaluations.get(i);
            if (4.05E06 < evaluation) {
                break;
            }
            threshold = evaluation;
        }

        // If even the second-best score is above the cap, the threshold stays infinite and the
        // estimate fails, so at least two close records are always needed.
        if (4.05E06 < threshold) {
            return false;
        }

        // count the get off stations of the eligible records
        Map<String, Integer> stationRecorder = new HashMap<String, Integer>();
        // Every record scoring at or below the threshold is eligible, including ties beyond the
        // fifth, and its destination landmark is counted.
        List<Integer> eligibleIndices = new ArrayList<Integer>();
        for(int i = 0; i < evaluations.size(); ++i) {
            if (evaluations.get(i) <= threshold) {
                eligibleIndices.add(i);
                String id = toVehicles.get(i).getLandmarkID();
                if (!stationRecorder.containsKey(id)) {
                    stationRecorder.put(id, 1);
                } else {
                    stationRecorder.put(id, stationRecorder.get(id) + 1);
                }
            }
        }

        // The most frequent destination wins; among equal counts the first entry in HashMap
        // iteration order is kept.
        Map.Entry<String, Integer> maxEntry = null;
        for (Map.Entry<String, Integer> element : stationRecorder.entrySet()) {
            if (maxEntry == null || maxEntry.getValue() < element.getValue()) {
                maxEntry = element;
            }
        }
        if (maxEntry == null) {
            return false;
        }

        // get average time of day
        List<Long> times = new ArrayList<Long>(eligibleIndices.size());
        // Only arrival times at the winning station are averaged, so averageTimeOfDay receives at
        // least one value.
        for (int index : eligibleIndices) {
            if (toVehicles.get(index).getLandmarkID().equals(maxEntry.getKey())) {
                times.add(getMillisOfDay(toVehicles.get(index).getTimestamp()));
            }
        }
        long averageTimeOfDay = averageTimeOfDay(times);

        // day of the estimated time
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(currentTime);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        if (averageTimeOfDay < millisOfCurrentTime) {
            date.add(Calendar.DATE, 1);
        }

        // Returns false with no estimate when the landmark is not found as a station.
        LandmarkStationData station = 
        		LandmarkExplorer.findStationById(this.getContext(), maxEntry.getKey());
        if (station == null) {
            return false;
        }
        // For example midnight plus an average of 29,400,000 ms gives 08:10 on that day.
        long offStationTime = date.getTimeInMillis() + averageTimeOfDay;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String offStationTimeString = dateFormat.format(new Date(offStationTime));
        // Print RESULT
        Logger2.debug(
        		"GetOffStationCatcherbyAwareness",
                "ESTIMATE, GET OFF STATION ID: " + station.getLandmarkId()
                        + ", TIME: " + offStationTimeString);
        EventLogger.logMessage("ESTIMATE, GET OFF STATION NAME: " + station.getName()
                + ", TIME: " + offStationTimeString);
        
        // Station and time are published together so onLocation and onVehicleAction read a
        // consistent pair.
        synchronized(this) {
            estimatedStation = station;
            estimatedTime = offStationTime;
        }
        return true;
    }
    
	/**
	 * Catcher type of this catcher
	 */
	@Override
	public int getCatcherType() {
		return 3;
	}
	
	/**
	 * @see AbstractCatcher#onCatcherStart()
	 */
	@Override
	public int onCatcherStart() {
        // The receiver is not exported, so it does not receive fence broadcasts sent by other
        // apps; the catcher then unregisters its listeners and clears any leftover trigger before
        // starting.
        getContext().registerReceiver(fenceReceiver, 
                new IntentFilter("ACTION_AWARENESSFENCE_TRIGGER"), Context.RECEIVER_NOT_EXPORTED);
	    
		getSensor().unregisterAll(this, handler);
		refreshLocationRequest();
		return super.onCatcherStart();
	}
	
	
	/**
	 * @see AbstractCatcher#onCatcherStop()
	 */
	@Override
	public int onCatcherStop() {
		// Catchers are stopped before the receiver is unregistered and the trigger is cleared.
		getSensor().stopAllCatchers(this);
		// unregisterReceiver throws IllegalArgumentException if onCatcherStart did not register the
		// receiver first.
		getContext().unregisterReceiver(fenceReceiver);
		refreshLocationRequest();
		return super.onCatcherStop();
	}

	@Override
	public void onVehicleAction(
			VehicleAction vehicleAction, Location currentLocation, long recognizedTime, 
			int outingThreadID, String outingThreadKey
			) {
		switch (vehicleAction) {
		case RIDE:
			// A RIDE without a location keeps the previous boarding values.
			if (currentLocation != null) {
				synchronized(this) {
		            rideLocation = currentLocation;
		            rideTime = recognizedTime;
				}
			}
			break;
		
		case RIDE_CAR:	/** fall through */
		// Estimation runs only when none is pending, using the boarding values from RIDE rather
		// than currentLocation; without an earlier RIDE the location is null and the estimate
		// fails.
		case RIDE_TRAIN:
			LandmarkStationData lastEstimatedStation = null;
			Location lastRideLocation = null;
			long lastRideTime = 0;
			synchronized (this) {
                lastEstimatedStation = estimatedStation;
                lastRideLocation = rideLocation;
                lastRideTime = rideTime;
			}
			if (lastEstimatedStation == null) {
				estimateGetOffStation(lastRideLocation, lastRideTime);
                long estimatedTime = 0;
                synchronized (this) {
                    estimatedTime = this.estimatedTime;
                }
			    // Schedules the first check 3 minutes before the predicted time; for an estimate
			    // of 09:00 that is 08:57.
			    startLocationTracking(estimatedTime - 180 * 1000);
			}
			break;

		default:
            // Any other action is treated as having got off, ending the ride and any estimate.
            handleArrival();
			break;
		}
	}
	
	@Override
	public void onLocation(Location location, long triggerTime) {
		// Handles a scheduled check by snapshotting the estimate, then either waiting, retrying a
		// minute later, abandoning, or announcing the station.
		LandmarkData lastEstimatedStation = null;
		long lastEstimatedTime = 0;
		synchronized (this) {
			lastEstimatedStation = estimatedStation;
			lastEstimatedTime = estimatedTime;
		}

		// A check with no usable estimate cancels tracking and clears state.
		if (lastEstimatedStation == null || lastEstimatedStation.getLocation() == null) {
            Logger2.debug("GetOffStationCatcherbyAwareness", "cancel trigger. estimated statin is null.");
			refreshLocationRequest();
            clearEstimate();
			return;
		}

		// Checks earlier than 3 minutes before the estimate are ignored and keep the schedule;
		// with an estimate of 09:00, a check at 08:56 returns here.
		if (triggerTime + 3 * 60 * 1000 < lastEstimatedTime) {
			return;
		}

		// Current tracking is cancelled first; each branch below either schedules a new check or
		// ends the search.
		refreshLocationRequest();

		if (location == null) {
			// Without a fix, checks repeat every minute until 3 minutes past the estimate, then
			// the estimate is dropped.
			if (triggerTime < lastEstimatedTime + 3 * 60 * 1000) {
				startLocationTracking(triggerTime + 1 * 60 * 1000);
			} else {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
				Logger2.debug(
						"GetOffStationCatcherbyAwareness",
						"stop trigger. estimated time: " + dateFormat.format(new Date(lastEstimatedTime))
							+ ", current time: " + dateFormat.format(new Date(triggerTime)));
				clearEstimate(); // stop searching

			}
			return;
		}

		Location stationLocation = lastEstimatedStation.getLocation();
		double distance = location.distanceTo(stationLocation);

		// Beyond 6 km the prediction is dropped; between 3 and 6 km checks repeat each minute
		// until 3 minutes past the estimate; within 3 km the event is raised.
		if (6000 < distance) {
            Logger2.debug("GetOffStationCatcherbyAwareness",
					"stop trigger. estimated location (" + stationLocation.getLatitude() + ", "
						+ stationLocation.getLongitude() + "), current location (" + location.getLatitude()
						+ ", " + location.getLongitude() + ")");
			clearEstimate(); // stop searching
		} else if (3000 < distance) {
			if (triggerTime < lastEstimatedTime + 3 * 60 * 1000) {
				startLocationTracking(triggerTime + 1 * 60 * 1000);
                Logger2.debug("GetOffStationCatcherbyAwareness",
						"repeat trigger. estimated location (" + stationLocation.getLatitude() + ", "
							+ stationLocation.getLongitude() + "), current location (" + location.getLatitude()
							+ ", " + location.getLongitude() + ")");
			} else {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
                Logger2.debug("GetOffStationCatcherbyAwareness",
						"stop trigger. estimated time: " + dateFormat.format(new Date(lastEstimatedTime))
							+ ", current time: " + dateFormat.format(new Date(triggerTime)));
				clearEstimate(); // stop searching
			}
		} else {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
            String offStationTimeString = dateFormat.format(new Date(lastEstimatedTime));

			Logger2.debug("GetOffStationCatcherbyAwareness",
					"SPEAK, GET OFF STATION ID: " + lastEstimatedStation.getLandmarkId()
						+ ", TIME: " + offStationTimeString);
			EventLogger.logMessage("SPEAK, GET OFF STATION NAME: " + lastEstimatedStation.getName()
					+ ", TIME: " + offStationTimeString);
			
			// The event carries the station's landmark id and the predicted epoch time, and the
			// estimate is cleared so it is raised only once.
			Bundle bundle = new Bundle();
			bundle.putString("estimatedStationID", lastEstimatedStation.getLandmarkId());
			bundle.putLong("estimatedTime", lastEstimatedTime);
			dispatchEvent("GetOffStation", bundle);

			clearEstimate(); // stop searching
		}
	}
	
	

}
