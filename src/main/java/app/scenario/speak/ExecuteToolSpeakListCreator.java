/*
 * On tool execution builds the same EmoMemo unit as the EmoMemo trigger, keeping the card that
 * buildSpeakUnit set. It returns null instead of an empty list when the unit cannot be built.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/**
 * ツール実行時のトリガー.
 */
public class ExecuteToolSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     *
     * @param scenarioManager IScenarioManager.
     */
    public ExecuteToolSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {

        List<SpeechItem> speakList = new ArrayList<>();

        SpeechItem item = createSpeakUnit("EmoMemo");

        if (item != null) {
            speakList.add(item);
        }

        // Callers receive either a one-unit list or null, never an empty list.
        return speakList.size() == 0 ? null : speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "ExecuteTool" };
    }
}
