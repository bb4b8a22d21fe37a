/*
 * Builds at most one supplement unit. It walks the speak planner's active planner names in order
 * and stops at the first that yields a playable unit, whose scenario key is the planner name plus
 * Supplement. Each planner that fails reports a code to setOutputError, and the walk moves on. The
 * returned list is empty, never null, when no planner succeeds.
 */
package app.scenario.speak;

import app.device.VoiceUtility;
import app.util.DebugLog;
import speech.SpeechItem;
import valvorio.MessageAnalyzer;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * 補足話題.
 */
public class SupplementSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     *
     * @param scenarioManager IScenarioManager.
     * @param speakPlanner    SpeakPlannerAdapter.
     */
    public SupplementSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String topic) {

        List<SpeechItem> speakList = new ArrayList<>();

        // アクティブなプランナー名を取得
        List<String> activeList = getSpeakPlanner().getActivePlannerNames();

        for (String planner : activeList) {
            DebugLog.debugLog("SupplementSpeakListCreator", planner);

            // インタビューの場合 : 再生できる条件になっていないと出さない
            if ("Interview".equals(planner) && !VoiceUtility.canPlay(getContext(), null)) {
                // Interview is refused with -2 when VoiceUtility.canPlay is false, before its
                // scenario is loaded.
                getSpeakPlanner().setOutputError(planner, -2);
                continue;
            }

            // For example, planner Photopa loads PhotopaSupplement; when no unit can be built, -1
            // is reported.
            SpeechItem item = createSpeakUnit(planner + "Supplement");

            // スピークユニットが生成できなければ
            if (item == null) {
                getSpeakPlanner().setOutputError(planner, -1);
                continue;
            }

            // VoiceTypeが"postpone"だったらスピークプランナーにエラーを通知し、内容は生成しない。
            if (("postpone").equals(MessageAnalyzer.getId(item.getVoiceType()))) {
                // A voice type whose id is postpone reports -3, and the next planner is tried.
                getSpeakPlanner().setOutputError(planner, -3);
                continue;
            }

            // Photopaの場合はコメントカードを表示
            if (planner.equals("Photopa")) {
                item.setCardType(SpeechItem.CardType.Comment);
            } else {
                item.setCardType(SpeechItem.CardType.InfoCard);
            }

            // インフォカード表示用のタイトルを設定
            item.setTitle(planner);

            // タイムスタンプは0
            item.setTimestamp(0);

            speakList.add(item);
            break;
        }

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "SupplementCommand" };
    }

}
