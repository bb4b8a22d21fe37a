/*
 * Turns landmark visits delivered by the dispatcher into a speech candidate. A visit with a
 * positive count whose genre is counted, or whose count is a multiple of 100, is saved as a
 * LandmarkRecord in AppPreferences and starts location tracking at MIDDLE priority. Each timed
 * location then looks up the nearest landmark. When that landmark is missing or differs from the
 * visited one, tracking stops and the agent hides. onResume must run first, because it creates the
 * finder and the location listener and registers for visits.
 */
package jp.co.welrirel.android.emopar.planner.visitcount;

import app.citycode.LandmarkExplorer;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.environment.listener.LandmarkListener;
import app.environment.listener.TimedLocationListener;

import android.location.Location;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LandmarkData;
import landmark.LandmarkRecord;
import settings.AppPreferences;

public class VisitCounterPlanner extends AbstractSpeechAgent implements LandmarkListener {
    /**
     * These genre ids are skipped unless the visit count is a milestone, as checked in
     * onLandmarkVisit.
     */
    private static final List excludedGenreIds = Arrays.asList("1", "2", "3", "2354");

    private LandmarkExplorer landmarkFinder;
    private LandmarkLocationListener locationListener;
    private LandmarkData currentLandmark;
    /**
     * Created on the constructing thread, so dispatcher callbacks registered with it are posted to
     * that thread's Looper.
     */
    private Handler handler = new Handler();

    class LandmarkLocationListener implements TimedLocationListener {
        @Override
        public void onTimedLocation(Location location, long timestamp) {
            checkLandmarkChanged(location);
        }
    }

    private void setLocationTracking(boolean active) {
        if (active) {
            getDispatcher().registerListener(locationListener, handler);
            setPriority(SpeechPriority.MIDDLE);
        } else {
            getDispatcher().unregisterListener(locationListener);
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    private void checkLandmarkChanged(Location location) {
        // The second argument is passed through as 2000 to the nearest-landmark search.
        LandmarkData landmark = landmarkFinder.nearestLandmark(location, 2000);
        // A null on either side counts as having left, as does a different landmark id; staying at
        // the same landmark leaves tracking running.
        if (currentLandmark == null || landmark == null || !currentLandmark.getLandmarkId().equals(landmark.getLandmarkId())) {
            setLocationTracking(false);
        }
    }

    private boolean isMilestoneCount(int count) {
        // For example, 200 gives true and 150 gives false; 0 would also give true, but
        // onLandmarkVisit rejects counts of 0 or less before this matters.
        return (count % 100 == 0);
    }

    private boolean isCountedGenre(String genreId) {
        return (!excludedGenreIds.contains(genreId));
    }

    @Override
    public void onLandmarkVisit(LandmarkData landmark, int visitCount, long durationStart, long durationEnd) {
        // The visit is recorded before validation, so even a rejected visit becomes the reference
        // for checkLandmarkChanged.
        currentLandmark = landmark;

        // Worked cases: genre "2" with count 300 passes through the milestone, genre "2" with
        // count 5 is rejected, and genre "7" with count 5 passes because it is counted.
        if (landmark == null || visitCount <= 0 || !(isCountedGenre(landmark.getGenreId()) || isMilestoneCount(visitCount))) {
            setLocationTracking(false);
            return;
        }

        // 訪問回数データを保存する。
        AppPreferences.getInstance().put("VisitCounterDataKey", new LandmarkRecord(landmark, visitCount, durationStart, durationEnd));
        setLocationTracking(true);
    }

    @Override
    public String getAgentName() {
        return "VisitCount";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new finder and location listener are created on every resume, so setLocationTracking
        // depends on onResume having run.
        landmarkFinder = new LandmarkExplorer(getAppContext());
        locationListener = new LandmarkLocationListener();
        getDispatcher().registerListener(this, handler);
    }

    @Override
    public void onReset() {
        // Both listeners are removed, because tracking may still be active when the agent is
        // reset.
        getDispatcher().unregisterListener(this);
        getDispatcher().unregisterListener(locationListener);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType output) {
        super.onMessage(output);
        setLocationTracking(false);
    }
}
