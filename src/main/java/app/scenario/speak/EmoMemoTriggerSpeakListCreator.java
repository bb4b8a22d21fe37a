/*
 * For the EmoMemo trigger, builds the EmoMemo unit, sets it to an info card and returns it in a
 * list. The list is empty rather than null when the unit cannot be built, and the creator runs
 * exclusively.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/**
 * エモメモトリガーによるスピークユニットの作成.
 */
public class EmoMemoTriggerSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     *
     * @param scenarioManager IScenarioManager.
     */
    public EmoMemoTriggerSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        List<SpeechItem> speakList = new ArrayList<>();

        // The category argument is ignored; the unit's card title is EmoMemo.
        SpeechItem item = createSpeakUnit("EmoMemo");
        if (item != null) {
            item.setCardType(SpeechItem.CardType.InfoCard);
            speakList.add(item);
        }

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] {"EmoMemoTrigger"};
    }

    /**
     * 排他実行フラグ.
     *
     * @return 排他フラグ.
     */
    @Override
    public boolean isExclusive() {
        return true;
    }
}
