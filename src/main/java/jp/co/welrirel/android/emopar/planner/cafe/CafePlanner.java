/*
 * Suggests a nearby cafe at two moments, when the user gets off a train and when Sotopar connects,
 * both through handleNearestCafe, which may raise the agent to MIDDLE and report a session slot.
 * Periodic location fixes separately refresh the stored nearest cafe and keep the priority at LOW
 * or BACKGROUND. getOffTime and lastFixTime both hold SystemClock.elapsedRealtime values so they
 * can be compared. onResume must create the explorers before any callback arrives.
 */
package jp.co.welrirel.android.emopar.planner.cafe;

import app.model.SpeechPriority;
import app.model.OutputType;
import app.model.TimeSlotCalculator;

import app.db.HomesDao;
import app.db.LocationDb;

import app.citycode.DailyAreaExplorer;
import app.citycode.LandmarkExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.TimedLocationListener;

import app.util.DebugLog;

import settings.AppPreferences;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

public class CafePlanner extends AbstractPlannerWithSotopar implements VehicleActionListener, TimedLocationListener {
    private LandmarkExplorer landmarkSearcher;
    private DailyAreaExplorer settingsChecker;
    private TimeSlotCalculator talkStyleSetting;
    private long lastFixTime = 0L;
    private long getOffTime = 0L;

    private void handleNearestCafe(Location location) {
        if (location == null) {
            setPriority(SpeechPriority.INVISIBLE);
            onSessionEvent(1, 0);
            return;
        }
        // The result is stored even when null, before the null check, so a stale cafe does not
        // remain in preferences.
        CommonSpotData nearestCafe = findNearestCafe(location);
        AppPreferences.getInstance().putObject("KeyNearestCafe", nearestCafe);
        if (nearestCafe == null) {
            setPriority(SpeechPriority.INVISIBLE);
            onSessionEvent(1, 0);
            return;
        }
        if (HomesDao.isWithinRadiusOfHomeOrSpeakable(getAppContext(), location, 500.0f)
                || settingsChecker.checkCurrentLocation(getAppContext())) {
            setPriority(SpeechPriority.BACKGROUND);
            onSessionEvent(1, 0);
            return;
        }
        // Returns without changing priority or reporting a session event, so whatever priority was
        // set earlier stays.
        if (!isSpeakEnabledHere()) {
            DebugLog.debugLog("CafePlanner", "Earphone and talk-style setting is off");
            return;
        }
        String subGenreName = LandmarkExplorer.findSubGenreName(getAppContext(), nearestCafe.getCommonSpotData().getSubGenreId());
        AppPreferences.getInstance().putString("KeyCafeChainName", subGenreName);
        setPriority(SpeechPriority.MIDDLE);
        // Only this path reports a non-zero session value, taken from the current time slot.
        onSessionEvent(1, talkStyleSetting.currentSlot(getAppContext(), 2));
    }

    private CommonSpotData findNearestCafe(Location location) {
        CommonSpotData result = null;
        List<LandmarkDistanceData> cafes = landmarkSearcher.findLandmarksSorted(location, "9", 500);
        if (cafes != null && !cafes.isEmpty()) {
            LandmarkDistanceData nearest = cafes.get(0);
            // Only the first, nearest entry is checked. With distances 20 and 80 the result is
            // null, because the cafe at 20 is within 30, even though one at 80 exists.
            if (nearest != null && 30.0f < nearest.getDistance()) {
                result = new CommonSpotData(location, nearest, null);
            }
        }
        return result;
    }

    @Override
    public void onTimedLocation(Location location, long bootTime) {
        if (location == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        long prev = lastFixTime;
        // isLong is 1 when a previous fix exists and at least 30 minutes (1800000 ms) have passed;
        // the bootTime argument is not used for this.
        int isLong = 0L < prev && 1800000L <= elapsed - prev ? 1 : 0;
        lastFixTime = elapsed;
        CommonSpotData nearestCafe = findNearestCafe(location);
        AppPreferences.getInstance().putObject("KeyNearestCafe", nearestCafe);
        if (nearestCafe == null) {
            setPriority(SpeechPriority.INVISIBLE);
        } else if (getPriority() != SpeechPriority.MIDDLE || lastFixTime - getOffTime >= 60000L) {
            if (isLong != 0 && !HomesDao.isWithinRadiusOfHomeOrSpeakable(getAppContext(), location, 500.0f)) {
                setPriority(SpeechPriority.LOW);
            } else {
                setPriority(SpeechPriority.BACKGROUND);
            }
        }
    }

    @Override
    public void onSotoparConnected() {
        handleNearestCafe(LocationDb.getLastLocation(getAppContext()));
    }

    @Override
    public String getAgentName() {
        return "Cafe";
    }

    @Override
    public void onResume() {
        super.onResume();
        landmarkSearcher = new LandmarkExplorer(getAppContext());
        settingsChecker = DailyAreaExplorer.getInstance();
        talkStyleSetting = TimeSlotCalculator.getInstance();
        getDispatcher().registerListener(this, new Handler());
        onPriorityChanged(1);
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        notifySession();
        super.onReset();
    }

    @Override
    public void onVehicleAction(VehicleAction action, Location location, long elapsed, int speed, String change) {
        DebugLog.debugLog("CafePlanner", "onChangeVehicleData(" + action.toString() + ")");
        switch (action) {
            case GETOFF_TRAIN:
                getOffTime = SystemClock.elapsedRealtime();
                setRetriggerPending(true);
                handleNearestCafe(location);
                break;
            // Any other vehicle action hides the cafe suggestion.
            default:
                setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        // A progress of -1 hides the agent; other values only reach the parent.
        if (progress == -1) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        setPriority(SpeechPriority.BACKGROUND);
    }
}
