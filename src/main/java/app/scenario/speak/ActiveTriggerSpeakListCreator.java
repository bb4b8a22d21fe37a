/*
 * Handles the ActiveTrigger key by running the base filtered topic search with no filter. Topics
 * are ranked from the planner's high-priority names instead of its visible names. When
 * non-essential speech is allowed and the stored greeting type is Morning, the topic list is cut
 * to Greeting alone, or to nothing when Greeting is absent, which makes the search return null.
 */
package app.scenario.speak;

import app.model.SpeechPriority;
import app.util.DebugLog;
import greeting.GreetingModule;
import settings.AppPreferences;
import speech.SpeechItem;

import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * アクティブトリガーによる発話作成.
 */
public class ActiveTriggerSpeakListCreator extends AbstractSpeakListCreator {

    /**
     * Constructor.
     * @param scenarioManager シナリオマネージャー.
     * @param speakPlanner スピークプランナー.
     */
    public ActiveTriggerSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        // デフォルト話題を返す
        return createDefaultSpeakList();
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "ActiveTrigger" };
    }

    @Override
    List<String> getPriorityCategories() {
        // The scenario set is registered around the high-priority query the same way as in the
        // base class, but suppressedCategories is not applied here.
        List<String> scenarios = scenarioManager.listScenarios();
        registerCategories(scenarios);
        List<String> categories;

        // 優先話題を取得
        categories = speakPlanner.getPlannersWithPriority(SpeechPriority.HIGH);

        unregisterCategories(scenarios);

        // デバッグ出力
        for (String category : categories) {
            DebugLog.debugLog("ActiveTriggerSpeakListCreator", "getPriorityOrderCategories() : " + category);
        }

        if (!isSkipNonEssential()) {
            // 朝の挨拶の場合は挨拶のみにする.
            GreetingModule.GreetingType greetingType = GreetingModule.GreetingType.fromValue(
                    AppPreferences.getInstance().getInt("GreetingDataKey"));
            if (GreetingModule.GreetingType.Morning.equals(greetingType)) {
                if (categories.contains("Greeting")) {
                    // clear and add need a modifiable list from getPlannersWithPriority; in both
                    // branches the list is emptied first.
                    categories.clear();
                    categories.add("Greeting");
                } else {
                    // 挨拶が無ければ他の話題も出さない
                    categories.clear();
                }
            }
        }

        return categories;
    }

}
