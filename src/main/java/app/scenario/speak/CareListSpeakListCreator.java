package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/**
 * リスト項目用クリエータ.
 */
public class CareListSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     * @param scenarioManager シナリオマネージャー
     */
    public CareListSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        List<SpeechItem> speakList = new ArrayList<>();

        // 現在時刻スピーク項目
        SpeechItem dateTimeSpeechItem = createSpeakUnit("DateTime");

        // 予定、ToDo
        SpeechItem alarmSpeakItem = buildSpeakUnit("CareListSchedule", "CareListSchedulePlanner"); // 予定
        // Card titles are the planner names rather than the scenario keys; for example,
        // CareListTodo gets the title CareListTodoPlanner.
        SpeechItem todoSpeakItem = buildSpeakUnit("CareListTodo", "CareListTodoPlanner"); // ToDo

        // 予定を優先し、無ければToDoを使う
        SpeechItem riSpeakItem = alarmSpeakItem != null ? alarmSpeakItem : (todoSpeakItem != null ? todoSpeakItem : null);

        if (dateTimeSpeechItem != null && riSpeakItem != null) {
            // 日時項目にリスト項目のカード情報を載せる.
            dateTimeSpeechItem.setCardType(SpeechItem.CardType.InfoCard);
            dateTimeSpeechItem.setTimestamp(0);
            dateTimeSpeechItem.setLabel(riSpeakItem.getLabel(), riSpeakItem.isFlagged());
            dateTimeSpeechItem.setTitle(riSpeakItem.getTitle()); // インフォカード表示用のタイトル.
            riSpeakItem.setCardType(SpeechItem.CardType.None);
        }

        if (dateTimeSpeechItem != null) {
            speakList.add(dateTimeSpeechItem);
        }

        // 追加
        if (alarmSpeakItem != null) {
            speakList.add(alarmSpeakItem);
        }
        if (todoSpeakItem != null) {
            speakList.add(todoSpeakItem);
        }

        // ToDoのエモ発話
        SpeechItem emoSpeakItem = createSpeakUnit("CareListTodoEmo");

        if (emoSpeakItem != null) {
            speakList.add(emoSpeakItem);
        }

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] {"CareListSpeakList"};
    }

}
