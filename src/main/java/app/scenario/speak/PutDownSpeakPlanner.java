/*
 * Speaks on the "PutDown" and "AlarmStopTrigger" triggers by asking createFilteredSpeakList for
 * speech from categories not listed in ExcludedSpeakKeys.keys. Both triggers behave the same,
 * because the trigger value is not used.
 */
package app.scenario.speak;

import config.ExcludedSpeakKeys;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

public class PutDownSpeakPlanner extends AbstractSpeakListCreator {

    public PutDownSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "PutDown",
                "AlarmStopTrigger"
        };
    }

    // Accepts a category only when it is not excluded
    private boolean isNotExcluded(String priorityName) {

        // A new list view over the keys array is built on every call, and the match is exact
        // string equality.
        return Arrays.asList(ExcludedSpeakKeys.keys).contains(priorityName) == false;
    }

    @Override
    public List createSpeakList(String aTrigger) {

        return createFilteredSpeakList(this::isNotExcluded);
    }
}
