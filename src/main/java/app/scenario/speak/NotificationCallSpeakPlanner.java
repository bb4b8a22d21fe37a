/*
 * Speaks a notification-caller item behind a date-time item. The date-time item takes an InfoCard
 * with the notification's label, flag and title, and the notification's own card is cleared. If
 * either unit is missing, an empty list is returned rather than null.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

public class NotificationCallSpeakPlanner extends AbstractSpeakListCreator {

    public NotificationCallSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public List createSpeakList(String aTrigger) {

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();
        SpeechItem dateTime = createSpeakUnit("DateTime");
        SpeechItem notification = createSpeakUnit("NotificationCaller");

        // Both units are needed; otherwise an empty list is returned, not null.
        if(dateTime == null || notification == null)
            return speakList;

        dateTime.setCardType(SpeechItem.CardType.InfoCard);
        // A zero timestamp is set on the date-time head, as the greeting and pedometer pairs also
        // do.
        dateTime.setTimestamp(0L);
        dateTime.setLabel(notification.getLabel(), notification.isFlagged());
        dateTime.setTitle(notification.getTitle());
        speakList.add(dateTime);

        notification.setCardType(SpeechItem.CardType.None);
        speakList.add(notification);

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] {
                "NotificationCall"
        };
    }
}
