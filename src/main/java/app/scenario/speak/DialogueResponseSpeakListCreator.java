/*
 * Builds the reply to a requested dialogue topic. Greeting, CareList and the news headline request
 * are handed to their own creators; any other topic is built as a topic pair only when its planner
 * is ready or the topic is DateTime. The readiness result is published as the IsRequestTopicExist
 * option flag. An empty result is then replaced by a NoDialogueTopic unit, while a non-empty one
 * gets a DialogueJointWord unit in front unless the topic is in noJointWordTopics.
 */
package app.scenario.speak;

import app.util.DebugLog;
import speech.SpeechItem;
import valvorio.ValvoRioManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * 対話応答発話作成.
 */
public class DialogueResponseSpeakListCreator extends AbstractSpeakListCreator {

    /** つなぎ言葉を再生しないトピック. */
    private static final List<String> noJointWordTopics = Collections
            .singletonList("AlleLiaNewsRequestHeadline");

    /**
     * Constructor.
     *
     * @param scenarioManager IScenarioManager.
     * @param speakPlanner    SpeakPlannerAdapter.
     */
    public DialogueResponseSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    /**
     * スピークユニットを除去.
     *
     * @param speakUnits リスト.
     * @param key        リストから除去する項目のキー.
     */
    private void removeSpeakUnitsByKey(List<SpeechItem> speakUnits, String key) {
        // Null lists are ignored, and every unit whose item key equals key is removed; key itself
        // must not be null.
        if (speakUnits == null) {
            return;
        }

        for (Iterator<SpeechItem> it = speakUnits.iterator(); it.hasNext(); ) {
            SpeechItem unit = it.next();
            if (key.equals(unit.getItemKey())) {
                it.remove();
            }
        }
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {

        List<SpeechItem> speakList;

        DebugLog.debugLog("DialogueResponseSpeakListCreator", "speak unit : " + category);

        // Stays true for the three handed-off topics, so only a not-ready planner for any other
        // topic makes the flag false.
        boolean isExistTopic = true;

        if ("Greeting".equals(category)) {
            // 通常の挨拶を探す
            GreetingSpeakPlanner creator = new GreetingSpeakPlanner(scenarioManager, speakPlanner);
            creator.setContext(getContext());
            speakList = creator.createSpeakList("");
            // 日時カードは不要なので除去する.
            removeSpeakUnitsByKey(speakList, "DateTime");
        } else if ("CareList".equals(category)) {
            // リスト項目の場合は別のクリエータで処理
            speakList = new CareListSpeakListCreator(scenarioManager, speakPlanner).createSpeakList("");

            // 日時カードは不要なので除去する.
            removeSpeakUnitsByKey(speakList, "DateTime");

            // Once DateTime is gone, the first remaining unit is shown as an info card again. When
            // DateTime carried the card, CareListSpeakListCreator had hidden that unit.
            if (speakList != null && !speakList.isEmpty()) {
                // 先頭をインフォカード表示にする
                speakList.get(0).setCardType(SpeechItem.CardType.InfoCard);
            }
        } else if ("AlleLiaNewsRequestHeadline".equals(category)) {
            // ニュースの場合は別のクリエータで処理
            speakList = new ChapterNewsPlanner(scenarioManager, speakPlanner).createSpeakList("");
        } else {
            // アクティブになっている話題
            isExistTopic = speakPlanner.isPlannerReady(category);
            // For example, a topic whose planner is not ready gives null here and sets the flag
            // false. DateTime is still built in that case, with the flag left false.
            if (isExistTopic || "DateTime".equals(category)) {
                speakList = createCategorySpeakList(category);
            } else {
                speakList = null;
            }
        }

        // The flag is written on every call, before the fallback below is chosen.
        ValvoRioManager.getInstance().setOptionFlag("IsRequestTopicExist", isExistTopic);

        if (speakList == null || speakList.isEmpty()) {
            // 話題が無い場合はNoDialogueTopicを再生する
            SpeechItem item = createSpeakUnit("NoDialogueTopic");

            // Null is returned only when the topic gave nothing and the NoDialogueTopic unit
            // cannot be built either.
            if (item == null) {
                return null;
            }

            // カード表示はしない
            item.setCardType(SpeechItem.CardType.None);

            // The fallback is a fixed-size list and gets no joint word.
            speakList = Collections.singletonList(item);
        } else {
            if (!noJointWordTopics.contains(category)) {
                // つなぎ言葉を先頭にセットする.
                SpeechItem jointWord = createSpeakUnit("DialogueJointWord");
                if (jointWord != null) {
                    jointWord.setCardType(SpeechItem.CardType.None);
                    speakList.add(0, jointWord);
                }
            }
        }

        // speakList cannot be null here, since the only null path returned above.
        DebugLog.debugLog("DialogueResponseSpeakListCreator", "speak unit size : " + speakList.size());

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "DialogueResponse" };
    }
}
