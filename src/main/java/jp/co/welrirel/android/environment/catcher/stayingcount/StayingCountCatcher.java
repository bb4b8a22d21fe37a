/*
 * Maintains a table of staying spots through StayingSpotDao, driven by location updates. Each
 * update first reviews spots already left, then spots still being stayed at. If neither step keeps
 * or resumes a spot, a new stay starts at the current location. A spot stayed at for more than two
 * hours is recorded as a visit before it is deleted. A shutdown stores the last location; the next
 * start closes open stays at that location's time, records long ones, clears the table and
 * restarts from the current location. Time, timezone or date changes clear the table and reprocess
 * the last location.
 */
package jp.co.welrirel.android.environment.catcher.stayingcount;

import app.db.LocationDb;
import app.db.StayingSpotDao;
import app.environment.listener.LocationListener2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;

import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.StayingSpot;
import jp.co.welrirel.android.systemwrapper.DebugLog;

public class StayingCountCatcher extends AbstractCatcher implements LocationListener2 {
    public static final String TAG;

    static {
        TAG = "StayingCountCatcher";
    }

    /**
     * One receiver handles both the system shutdown broadcast and the local time-change actions,
     * and it is registered for both sources.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                // The saved location is read back by onCatcherStart through
                // StayingSpotDao.getLastLocation.
                StayingSpotDao.saveLastLocation(
                        context, LocationDb.getLastLocation(getContext()), System.currentTimeMillis());
                DebugLog.logDebug(TAG, "setLastLocation.");
            } else if ("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED".equals(action)
                    || "jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED".equals(action)
                    || "jp.co.welrirel.android.emopa.action.local.ACTION_DATE_CHANGED".equals(action)) {
                // After a clock change, the table is cleared and rebuilt from the last location.
                // Long stays are not recorded on this path, unlike in onCatcherStart.
                StayingSpotDao.clearStayingSpots(getContext());
                Location lastLocation = LocationDb.getLastLocation(getContext());
                StayingCountCatcher.this.onLocation(lastLocation, System.currentTimeMillis());
                DebugLog.logDebug(TAG, "act: " + action + ", reset staying table");
            }
        }
    };

    public static String getCatcherName() {
        return "StayingCount";
    }

    /**
     * Examines spots already left. A spot left less than an hour ago (3600000 ms) and under 300 m
     * away is kept. If it is also under 150 m away, it is resumed by endStaying with leave time 0,
     * and the method returns true. Any other spot is recorded if long, then deleted. Example: left
     * 40 minutes ago and 120 m away means resumed. Left 40 minutes ago and 200 m away means kept,
     * untouched. Left 90 minutes ago means deleted.
     */
    private boolean checkStayingSpots(Location location, long movementTime) {
        boolean stayingExist = false;
        List<StayingSpot> staySpotList = StayingSpotDao.getNotStayingSpots(getContext());
        // いままで滞在していたスポット
        for (StayingSpot staySpot : staySpotList) {
            if (isRecentlyLeft(staySpot, movementTime, 3600000L)
                    && isWithinDistance(location, staySpot, 300.0F)) {
                // 以前の滞在場所の半径300m以内
                if (isWithinDistance(location, staySpot, 150.0F)) {
                    // 以前の滞在場所の半径150m以内
                    StayingSpotDao.endStaying(getContext(), staySpot.getLocation(), 0L);
                    stayingExist = true;
                }
            } else {
                saveIfLongStay(staySpot);
                StayingSpotDao.deleteStayingSpot(getContext(), staySpot.getLocation());
            }
        }
        return stayingExist;
    }

    /**
     * Examines open spots. A spot 150 m or more away is closed at movementTime, and if it is also
     * 300 m or more away it is recorded if long and deleted. Returns true if any open spot is
     * still under 150 m away. isWithinDistance is strict, so exactly 150 m counts as moved.
     */
    private boolean updateMovedSpots(Location location, long movementTime) {
        boolean isNewStayingCreated = false;
        List<StayingSpot> stayingSpotList = StayingSpotDao.getStayingSpots(getContext());
        for (StayingSpot stayingSpot : stayingSpotList) {
            // 滞在先
            if (!isWithinDistance(location, stayingSpot, 150.0F)) {
                // 150mを超えて移動した
                StayingSpotDao.endStaying(getContext(), stayingSpot.getLocation(), movementTime);
                // The copy keeps the original coordinates and carries movementTime as its leave
                // time. That leave time lets saveIfLongStay measure the stay up to now.
                StayingSpot movedSpot = new StayingSpot(stayingSpot.getLocation().getLatitude(),
                        stayingSpot.getLocation().getLongitude(),
                        stayingSpot.getName(),
                        stayingSpot.getStartTime(),
                        movementTime,
                        0);
                if (!isWithinDistance(
                        location, movedSpot, 300.0F)) {
                    // 移動前の地点と300mを超えて移動した
                    saveIfLongStay(movedSpot);
                    StayingSpotDao.deleteStayingSpot(getContext(), movedSpot.getLocation());
                }
            } else {
                isNewStayingCreated = true;
            }
        }
        return isNewStayingCreated;
    }

    private boolean saveIfLongStay(StayingSpot stayingSpot) {
        // 7200000 ms is two hours, and the stay must be strictly longer. Example: start 10:00 and
        // leave 12:30 gives 9000000 ms, so the visit is recorded. Exactly two hours is not
        // recorded.
        if (7200000L  <
                stayingSpot.getLeaveTime() - stayingSpot.getStartTime()) {
            StayingSpotDao.recordSpotVisit(getContext(), stayingSpot);
            return true;
        }
        return false;
    }

    private void saveAllLongStays() {
        List<StayingSpot> staySpotList = StayingSpotDao.getNotStayingSpots(getContext());
        // いままで滞在していたスポット
        for (StayingSpot stayingSpot : staySpotList) {
            saveIfLongStay(stayingSpot);
        }
    }

    private void resetLeaveTimes(long leaveTime) {
        List<StayingSpot> stayingSpotList = StayingSpotDao.getStayingSpots(getContext());
        for (StayingSpot stayingSpot : stayingSpotList) {
            StayingSpotDao.endStaying(getContext(), stayingSpot.getLocation(), leaveTime);
        }
    }

    private boolean isWithinDistance(
            Location location, StayingSpot stayingSpot, float distance) {
        // distanceBetween writes the distance in metres to result[0], and the bearings to the
        // other two slots.
        float[] result = new float[3];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                stayingSpot.getLocation().getLatitude(), stayingSpot.getLocation().getLongitude(),
                result);
        return (distance > result[0]);
    }

    /**
     * minutes is compared directly with a millisecond difference, and callers pass 3600000 for one
     * hour. A leave time later than nowTime gives a negative difference and counts as recent.
     */
    private boolean isRecentlyLeft(StayingSpot stayingSpot, long nowTime, long minutes) {
        return (minutes > (nowTime - stayingSpot.getLeaveTime()));
    }

    @Override
    public int onCatcherStart() {
        // A stored last location means a shutdown was recorded before this start.
        Location location = StayingSpotDao.getLastLocation(getContext());
        if (location != null) {
            DebugLog.logDebug(TAG, "start with shutdown info.");
            // Open stays must be closed first, so that saveAllLongStays, which reads only spots
            // already left, includes them when measuring stay lengths.
            resetLeaveTimes(location.getTime());
            saveAllLongStays();
            StayingSpotDao.clearStayingSpots(getContext());
            // With the table cleared, the current location begins a fresh stay.
            onLocation(LocationDb.getLastLocation(getContext()), System.currentTimeMillis());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Shutdown comes as a system broadcast, while the time actions come only through
        // LocalBroadcastManager. The same receiver is therefore registered twice, and onCatcherStop
        // unregisters it from both.
        getContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter localReceiverFilter = new IntentFilter();
        localReceiverFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
        localReceiverFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
        localReceiverFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_DATE_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(timeReceiver, localReceiverFilter);

        getSensor().unregisterAll(this, new Handler());

        return 0;
    }

    @Override
    public int onCatcherStop() {
        getSensor().stopAllCatchers(this);

        // The receiver is removed from both the local manager and the context, matching the two
        // registrations in onCatcherStart.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(timeReceiver);

        getContext().unregisterReceiver(timeReceiver);

        return 0;
    }

    @Override
    public void onLocation(Location location, long start) {
        if (location == null) {
            return;
        }
        DebugLog.logDebug(TAG, "onLocationChangeAll " + location.toString() + ", " + start);

        // Left spots are checked before open ones. A spot closed by updateMovedSpots in this call
        // is only reconsidered for resumption on the next update.
        boolean isStay = checkStayingSpots(location, start);
        boolean isNew = updateMovedSpots(location, start);
        if (!isStay && !isNew) {
            StayingSpotDao.startStaying(getContext(), start, location);
        }
    }

    @Override
    public int getCatcherType() {
        // Besides returning 0, this call processes the last stored location as a side effect.
        Location location = LocationDb.getLastLocation(getContext());
        onLocation(location, System.currentTimeMillis());
        return 0;
    }
}
