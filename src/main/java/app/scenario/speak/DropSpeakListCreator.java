/*
 * On a drop event builds the DropTalkEmo unit and returns it in a list, ignoring the category.
 * When the unit cannot be built an empty list is returned, not null. The creator is marked
 * exclusive.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/**
 * 落下発生時のトリガー.
 */
public class DropSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     *
     * @param scenarioManager シナリオマネージャー
     */
    public DropSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        List<SpeechItem> speakList = new ArrayList<>();

        // As an Emo key, this unit shows a comment card only when its scenario has content;
        // otherwise it shows no card.
        SpeechItem speakItem = createSpeakUnit("DropTalkEmo");
        if (speakItem != null) {
            speakList.add(speakItem);
        }

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "Drop" };
    }

    /**
     * 排他実行かどうかをチェック.
     *
     * @return 排他フラグ.
     */
    @Override
    public boolean isExclusive() {
        return true;
    }
}
