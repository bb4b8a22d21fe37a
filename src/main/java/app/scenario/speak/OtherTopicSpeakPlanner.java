/*
 * Answers the "OtherCommand" trigger with speech from the first priority category that is not
 * ignored. An "OtherConnect" lead-in goes in front when one exists, and "NoTopic" is used when no
 * category yields speech. The ignored set starts with the greeting planner names and can be
 * extended through addIgnoredCategories.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.emopar.planner.greeting.GreetingPlanner;
import app.util.DebugLog;
import speech.SpeechItem;

/***
 *
 * Speaks a topic from a category that is not ignored
 */

public class OtherTopicSpeakPlanner extends AbstractSpeakListCreator {

    /**
     * A raw ArrayList, so duplicates are kept and contains does a linear scan.
     */
    private List ignoredCategories = new ArrayList();

    public OtherTopicSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);

        ignoredCategories.addAll(GreetingPlanner.greetingNames);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "OtherCommand"
        };
    }

    @Override
    public List createSpeakList(String aTrigger) {

        List<String> priorityNames = getPriorityCategories();
        DebugLog.debugLog("OtherTopicSpeakListCreator", "create(" + aTrigger + ") available categories " + priorityNames);
        DebugLog.debugLog("OtherTopicSpeakListCreator", "create(" + aTrigger + ") ignore categories " + ignoredCategories);

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();
        for (String planner : priorityNames) {

            // Ignored categories are skipped before createCategorySpeakList is called, so they
            // never create units.
            if (ignoredCategories.contains(planner) == true) {

                DebugLog.debugLog("OtherTopicSpeakListCreator", "ignore " + planner);
                continue;
            }

            List<SpeechItem> units = createCategorySpeakList(planner);
            if (units != null) {

                speakList.addAll(units);
                // The loop stops at the first non-null result, even an empty one. An empty result
                // then falls through to the "NoTopic" path below.
                break;
            }
            DebugLog.debugLog("OtherTopicSpeakListCreator", "ignore " + planner);
        }

        // If no category produced a speech
        if (speakList.size() <= 0) {

            SpeechItem speakItem = createSpeakUnit("NoTopic");
            if (speakItem == null) {

                // When no category speech and no "NoTopic" unit exist, the call returns null
                // rather than an empty list.
                return null;
            }
            speakItem.setCardType(SpeechItem.CardType.None);
            speakList.add(speakItem);
        } else {

            SpeechItem otherConnect = createSpeakUnit("OtherConnect");
            if (otherConnect != null) {

                otherConnect.setCardType(SpeechItem.CardType.None);
                // The lead-in is inserted at index 0 with its card cleared, so it is spoken before
                // the category items.
                speakList.add(0, otherConnect);
            }
        }

        return speakList;
    }

    /**
     * Appends to the ignored list without removing duplicates; it affects every later
     * createSpeakList call.
     */
    public void addIgnoredCategories(List categories) {
        ignoredCategories.addAll(categories);
    }
}
