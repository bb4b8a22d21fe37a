/*
 * Builds one unit for the category passed by the incoming call trigger and hides its card. It is
 * returned as a fixed-size singleton list, so callers cannot add to it, and null is returned when
 * the unit cannot be built.
 */
package app.scenario.speak;

import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/**
 * 着信時のトリガー.
 */
public class CallTriggerSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     * @param scenarioManager シナリオマネージャー
     */
    public CallTriggerSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {

        SpeechItem sItem = createSpeakUnit(category);
        if (sItem != null) {
            // カードは表示しない
            sItem.setCardType(SpeechItem.CardType.None);
            return Collections.singletonList(sItem);
        }

        return null;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "PlannerTrigKey:CallTrigger" };
    }

}
