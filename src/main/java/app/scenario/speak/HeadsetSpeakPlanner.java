/*
 * Builds the headset speech: a "Headset" unit shown as a Comment card, followed by a "HeadsetEmo"
 * unit. isExclusive returns true.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

/***
 *
 * Speaks on the headset trigger
 */

public class HeadsetSpeakPlanner extends AbstractSpeakListCreator {


    public HeadsetSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {
        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] {
                "Headset"
        };
    }

    @Override
    public List createSpeakList(String aTrigger) {

        // The list is returned even when empty, so a missing unit gives an empty list rather than
        // null.
        List<SpeechItem> speakList = new ArrayList<SpeechItem>();
        SpeechItem HeadsetUnit = createSpeakUnit("Headset");
        if (HeadsetUnit != null) {
            // Only the main unit is forced to a Comment card; the emo unit keeps whatever card
            // type it was created with.
            HeadsetUnit.setCardType(SpeechItem.CardType.Comment);
            speakList.add(HeadsetUnit);
        }
        SpeechItem HeadsetEmo = createSpeakUnit("HeadsetEmo");
        if( HeadsetEmo != null ) {
            speakList.add(HeadsetEmo);
        }
        return speakList;
    }


    @Override
    public boolean isExclusive() {
        return true;
    }
}
