package jp.co.welrirel.android.environment.catcher.visitcount;

import app.citycode.LandmarkExplorer;

import app.environment.listener.TimedLocationListener;

import app.device2.Logger2;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.Visits;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * ランドマーク訪問回数センサー。
 * A location fix within VISIT_RADIUS of a landmark other than the current one starts a visit: the
 * "VisitCount" event carries the landmark, its visit number and the start time. When the user
 * leaves it, the visit is stored in the Visit table with its stay time, so the next event's last
 * visit time is the start of this one.
 */
public class VisitCountCatcher extends AbstractCatcher implements TimedLocationListener {

    private static final int VISIT_RADIUS = 200;

    private LandmarkExplorer landmarkExplorer;
    private LandmarkData currentLandmark;
    private long startTime;
    private int visitCount;

    public static String getCatcherName() {
        return Visits.LISTENER_TYPE;
    }

    @Override
    public void onTimedLocation(Location location, long time) {
        if (location == null) {
            return;
        }
        LandmarkData landmark = landmarkExplorer.nearestLandmark(location, VISIT_RADIUS);
        if (currentLandmark != null
                && landmark != null && currentLandmark.getLandmarkId().equals(landmark.getLandmarkId())) {
            return;
        }
        finishVisit(time);
        if (landmark == null) {
            return;
        }
        currentLandmark = landmark;
        startTime = time;
        visitCount = countVisits(landmark.getLandmarkId()) + 1;
        Logger2.debug("VisitCountCatcher", "visit " + landmark.getLandmarkId() + " count:" + visitCount);

        Bundle info = new Bundle();
        info.putParcelable(Visits.KEY_LANDMARK, landmark);
        info.putInt(Visits.KEY_VISITCOUNT, visitCount);
        info.putLong(Visits.KEY_STARTTIME, startTime);
        dispatchEvent(getCatcherName(), info);
    }

    private int countVisits(String landmarkId) {
        Cursor cursor = getContext().getContentResolver().query(Visits.URI, new String[]{Visits.LANDMARKID},
                Visits.LANDMARKID + "=?", new String[]{landmarkId}, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Stores the visit in progress, if any, ending at endTime.
     */
    private void finishVisit(long endTime) {
        if (currentLandmark == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Visits.LANDMARKID, currentLandmark.getLandmarkId());
        values.put(Visits.GENREID, currentLandmark.getGenreId());
        values.put(Visits.STARTTIME, startTime);
        values.put(Visits.IDLETIME, endTime - startTime);
        values.put(Visits.VISITCOUNT, visitCount);
        getContext().getContentResolver().insert(Visits.URI, values);
        currentLandmark = null;
    }

    @Override
    protected int onCatcherStart() {
        landmarkExplorer = new LandmarkExplorer(getContext());
        getSensor().unregisterAll(this, new Handler());
        return super.onCatcherStart();
    }

    @Override
    protected int onCatcherStop() {
        getSensor().stopAllCatchers(this);
        finishVisit(System.currentTimeMillis());
        return super.onCatcherStop();
    }

    @Override
    public int getCatcherType() {
        return 0;
    }
}
