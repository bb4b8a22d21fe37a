/*
 * Responds to a shake. Every call increments the shared ShakeCounter, then adds a "ShakeTalkEmo"
 * unit with its title set to the same name. The planner is exclusive.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import app.speech2.ShakeCounter;
import speech.SpeechItem;

public class ShakeSpeakPlanner extends AbstractSpeakListCreator {

    public ShakeSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[]{
                "Shake"
        };
    }

    @Override
    public List createSpeakList(String aTrigger) {

        // The count is incremented before the unit is created, so it grows even when no unit is
        // created and an empty list is returned.
        ShakeCounter.incrementShakeCount();
        List<SpeechItem> speakList = new ArrayList<SpeechItem>();
        SpeechItem hitPatEmoTalk = createSpeakUnit("ShakeTalkEmo");
        if (hitPatEmoTalk != null) {

            hitPatEmoTalk.setTitle("ShakeTalkEmo");
            speakList.add(hitPatEmoTalk);
        }


        return speakList;
    }


    @Override
    public boolean isExclusive() {

        return true;
    }
}
