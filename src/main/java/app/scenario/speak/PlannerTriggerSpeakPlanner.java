/*
 * Creates speech for a planner category named by the trigger. The category must be in the priority
 * list unless the trigger is "NoTopic" or "BroadcastDebug". The category's list gets a date-time
 * head that takes over the first item's card, and then a talk-style unit when balloon tips are on.
 * insertTalkStyle is also shared with other creators in this package.
 */
package app.scenario.speak;

import app.device.TalkStyleSettings;

import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import app.util.DebugLog;
import speech.SpeechItem;

/***
 *
 * Creates the speech for a planner category trigger
 */

public class PlannerTriggerSpeakPlanner extends AbstractSpeakListCreator {

    public PlannerTriggerSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "Planner"
        };
    }

    /**
     * Inserts a talk style speech at the head of the list when balloon tips are shown
     *
     * @param creator         The creator used to build the speech
     * @param speakItemList   The dialog list to be spoken
     */
    static void insertTalkStyle(AbstractSpeakListCreator creator, List<SpeechItem> speakItemList) {
	    // An empty list or balloon tips being off leaves the list untouched.
	    if (speakItemList.isEmpty() || !TalkStyleSettings.shouldShowBalloonTip(creator.getContext())) {
		    return;
	    }

        SpeechItem speakItem = speakItemList.get(0);
        // The talk-style unit gets the title "DateTime" and the current head's tag, and is
        // inserted at index 0, ahead of everything.
        SpeechItem talkStyle = creator.createSpeakUnit("TalkStyleEmo");
        if (talkStyle != null) {
            talkStyle.setTitle("DateTime");
            talkStyle.setTag(speakItem.getTag());
		    speakItemList.add(0, talkStyle);
	    }
    }

    @Override
    public List createSpeakList(String aTrigger) {

        // "NoTopic" and "BroadcastDebug" bypass the priority check. Any other trigger returns null
        // unless it appears in a non-empty priority list.
        if (aTrigger.equals("NoTopic") == false && aTrigger.equals("BroadcastDebug") == false) {

            List<String> priorityNames = getPriorityCategories();
            if (priorityNames == null || priorityNames.size() == 0) {

                return null;
            }

            if (priorityNames.contains(aTrigger) == false) {

                return null;
            }
        }

        DebugLog.debugLog("PlannerTriggerSpeakListCreater", "speak unit : "  + aTrigger);

        List<SpeechItem> speakList = createCategorySpeakList(aTrigger);
        if (speakList == null) {
            return null;
        }

        DebugLog.debugLog("PlannerTriggerSpeakListCreater", "speak unit size : "  + speakList.size());

        SpeechItem speakItem = speakList.get(0);
        SpeechItem dateTime = createSpeakUnit("DateTime");
        // The date-time head copies the first item's card type. Then the first item's card is
        // cleared, so the card moves to the head.
        if (dateTime != null && speakItem != null) {
            SpeechItem.CardType type = speakItem.getCardType();
            dateTime.setCardType(type);
            dateTime.setTimestamp(0L);

            // A Comment card passes on only the label and flag.
            if (type == SpeechItem.CardType.Comment) {

                dateTime.setLabel(speakItem.getLabel(), speakItem.isFlagged());

            } else if (type == SpeechItem.CardType.InfoCard) {
                // Only greeting and office in/out cards take over the label
                String title = speakItem.getTitle();
                // An InfoCard always passes on its title, but only passes on its label when the
                // title starts with "Greeting" or equals "OfficeInout". For example,
                // "GreetingNoon" passes its label; "Weather" passes only its title.
                if (    title != null &&
                        (title.startsWith("Greeting") || title.equals("OfficeInout")) ) {
                    dateTime.setLabel(speakItem.getLabel(), speakItem.isFlagged());
                }
                dateTime.setTitle(speakItem.getTitle());
            }
            speakList.add(0, dateTime);
            speakItem.setCardType(SpeechItem.CardType.None);
        }

        insertTalkStyle(this, speakList);
        return speakList;
    }
}
