package app.brain;

import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.util.DebugLog;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.topic.GoogleTrendPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner;

/**
 * The partial emopa of a phone on the dock at its first launch: before the user has set it up, the
 * character already tells the weather and the trends. start marks the planners' values with
 * IsPartialOn (what AbstractSpeechAgent.isPartialOn reads) and starts those two planners, which
 * PlannerManager tells of partial mode; stop clears the mark and stops them.
 */
public class PartialEmopaController {
    private static final String TAG = "PartialEmopaController";

    private static final List<String> PARTIAL_PLANNERS = Arrays.asList(
            WeatherPlanner.class.getName(), GoogleTrendPlanner.class.getName());

    private final PlannerManager plannerManager;

    /**
     * The planners send their events through the manager's own event source.
     */
    public PartialEmopaController(Context context, LorroDorManager contentSource, PlannerManager plannerManager) {
        this.plannerManager = plannerManager;
    }

    public void start() {
        DebugLog.debugLog(TAG, "start");
        plannerManager.setInt("IsPartialOn", 1);
        // PlannerManager's stopPlanners starts the named planners and sends them IsPartialMode.
        plannerManager.stopPlanners(PARTIAL_PLANNERS);
    }

    public void stop() {
        DebugLog.debugLog(TAG, "stop");
        plannerManager.stopPlannersByName(PARTIAL_PLANNERS);
        plannerManager.setInt("IsPartialOn", 0);
    }
}
