/*
 * Speaks a single item for the hangup trigger. The trigger key itself is used as the speak-unit
 * name. The unit's card is cleared, and the item is returned in an immutable one-element list, or
 * null when no unit is created.
 */
package app.scenario.speak;

import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

public class HangupSpeakPlanner extends AbstractSpeakListCreator {

    public HangupSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[]{"PlannerTrigKey:HangupTrigger"};
    }

    @Override
    public List createSpeakList(String aTrigger) {

        // aTrigger is passed straight to createSpeakUnit, so the unit name is the full trigger
        // key, e.g. "PlannerTrigKey:HangupTrigger".
        SpeechItem speakItem = createSpeakUnit(aTrigger);
        if (speakItem != null) {
            speakItem.setCardType(SpeechItem.CardType.None);
            // Collections.singletonList returns an immutable list, so this result cannot be added
            // to afterwards.
            return Collections.singletonList(speakItem);
        }
        return null;
    }
}
