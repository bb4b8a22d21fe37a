/*
 * Turns location updates into a speaking priority based on how far the user is from a confirmed
 * home landmark. onResume loads the home record and the last location and registers for callbacks.
 * Each onTimedLocation measures the distance to home, saves it in preferences and raises priority
 * to MIDDLE beyond 50 km. After a message, paused keeps the agent in BACKGROUND until the next 10
 * km band is reached; coming back within 50 km clears both paused and distanceLevel.
 */
package jp.co.welrirel.android.emopar.planner.home;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;
import app.db.LocationDb;

import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.TimedLocationListener;

import location.model.LocationFix;

import settings.AppPreferences;

import android.location.Location;
import android.os.Handler;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * 自宅地点からの距離通知
 */
public class HomePlanner extends AbstractSpeechAgent implements TimedLocationListener, HomeLandmarkListener {

    // ----------------------------------------------------------------------
    private LandmarkHomeData homeLandmark = null;
    private Location lastLocation;
    private boolean paused;                        // true = 一旦 BG. に遷移
    private int distanceLevel;                    // 距離通知用;

    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimedLocation(Location loc, long timeStamp) {
        // Kept even when no home is known, so onHomeLandmark can re-run the check with the latest
        // position.
        lastLocation = loc;
        if (null == homeLandmark || loc == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        // distanceBetween fills res[0] with the distance in meters and res[1] with the initial
        // bearing, and both go into the saved LocationFix.
        float[] res = new float[3];
        Location.distanceBetween(
                loc.getLatitude(), loc.getLongitude(),
                homeLandmark.getLocation().getLatitude(), homeLandmark.getLocation().getLongitude(),
                res);

        AppPreferences.getInstance().putObject(
                "HomePlannerDataKey", new LocationFix(
                        homeLandmark.getLocation(), res[0], res[1]));

        // 50km を超えた分を 10km 単位で段階化
        int level = (int) ((res[0] - 50000) / 10000);

        // Example: 73 km gives level (73000 − 50000) / 10000 = 2.3, truncated to 2. If the last
        // band was 1, paused is cleared and priority goes back to MIDDLE.
        if (res[0] > 50000) {
            if (distanceLevel < level) {
                paused = false;
            }
            distanceLevel = level;

            if (!paused) {
                setPriority(SpeechPriority.MIDDLE);
            } else {
                setPriority(SpeechPriority.BACKGROUND);
            }
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            paused = false;
            distanceLevel = 0;
        }
    }

    // ----------------------------------------------------------------------
    // HomeLandmarkListener
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHomeLandmark(LandmarkHomeData data) {
        // Only a confirmed landmark of genre "2" replaces the home. The stored last location is
        // then checked again at once, with timestamp 0, which onTimedLocation does not read.
        if (data == null || !data.isConfirmed())
            return;
        if (!data.getGenreId().equals("2"))
            return;

        this.homeLandmark = data;
        onTimedLocation(lastLocation, 0);
    }

    // ----------------------------------------------------------------------
    // AbstractSpeechAgent
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAgentName() {
        return "Home";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        homeLandmark = HomesDao.getHomeRecord(getAppContext());
        lastLocation = LocationDb.getLastLocation(getAppContext());

        // new Handler() binds to the calling thread's Looper, so onResume must run on a thread
        // that has one.
        getDispatcher().registerListener(this, new Handler());

        paused = false;
        distanceLevel = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        setPriority(SpeechPriority.BACKGROUND);
        // Marks the current band as spoken, and only a higher band in onTimedLocation clears this.
        paused = true;
    }
}
