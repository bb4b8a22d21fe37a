/*
 * Speaks a pedometer goal. A date-time head takes an InfoCard with the goal unit's label, flag and
 * title, followed by the goal unit and an optional emo unit, both with cleared cards. If either
 * the goal or date-time unit is missing, an empty list is returned.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

public class PedometerGoalSpeakPlanner extends AbstractSpeakListCreator {

    public PedometerGoalSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "PlannerTrigKey:PedometerGoal"
        };
    }

    @Override
    public List createSpeakList(String aTrigger) {

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem pedometerGoal = createSpeakUnit("PedometerGoal");
        SpeechItem dateTime = createSpeakUnit("DateTime");

        // Both units are required, and an empty list is returned rather than null. The emo unit is
        // only created after this check passes.
        if(pedometerGoal == null || dateTime == null) {

            return speakList;
        }

        dateTime.setCardType(SpeechItem.CardType.InfoCard);
        dateTime.setTimestamp(0L);
        dateTime.setLabel(pedometerGoal.getLabel(), pedometerGoal.isFlagged());
        dateTime.setTitle(pedometerGoal.getTitle());
        speakList.add(dateTime);

        pedometerGoal.setCardType(SpeechItem.CardType.None);
        speakList.add(pedometerGoal);

        SpeechItem pedometerGoalEmo = createSpeakUnit("PedometerGoalEmo");

        if (pedometerGoalEmo != null) {
            // The emo unit's card is cleared too, so the date-time head is the only card in the
            // list.
            pedometerGoalEmo.setCardType(SpeechItem.CardType.None);
            speakList.add(pedometerGoalEmo);
        }

        return speakList;
    }
}
