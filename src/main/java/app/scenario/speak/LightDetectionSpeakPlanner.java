/*
 * Reacts to a light-detection trigger. For trigger "2" it asks an inner GreetingSpeakPlanner for a
 * greeting, or otherwise takes the first priority category that yields a list. It then puts one of
 * two reaction units in front of that list. Which pair of reaction units is used depends on
 * whether any following speech was found. Every other trigger value returns null, and the planner
 * is exclusive.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import speech.SpeechItem;

public class LightDetectionSpeakPlanner extends AbstractSpeakListCreator {

    /**
     * Built in the constructor with the same scenario manager and planner. It only receives this
     * creator's context when a list is requested.
     */
    private final GreetingSpeakPlanner greetingPlanner;

    public LightDetectionSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
        greetingPlanner = new GreetingSpeakPlanner(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[]{
                "LightDetection"
        };
    }

    @Override
    public List createSpeakList(String aTrigger) {

        List<SpeechItem> speakList = null;

        // Only trigger value 2 is handled
        if (Integer.toString(2).equals(aTrigger) == true) {

            // The context is copied on every call, before the inner planner creates units. That
            // planner ignores the trigger value it is given.
            greetingPlanner.setContext(getContext());
            speakList = greetingPlanner.createSpeakList(aTrigger);

            if (speakList == null) {
                // Fall back to the first category that produces a speak list
                List<String> priorityNames = getPriorityCategories();
                // Categories are tried in priority order, and the first non-null list wins; later
                // categories are not asked.
                for (String planner : priorityNames) {
                    speakList = createCategorySpeakList(planner);
                    if (speakList != null) {
                        break;
                    }
                }
            }

            SpeechItem lightDetection = null;
            SpeechItem lightDetectionEmo = null;

            // Without any following speech only the reaction is spoken
            if (speakList == null) {

                // With no following speech, the "OnlyReaction" units are used, so the reaction can
                // stand alone.
                lightDetection = createSpeakUnit("LightDetectionOnlyReaction");
                lightDetectionEmo = createSpeakUnit("LightDetectionOnlyReactionEmo");

            } else {

                lightDetection = createSpeakUnit("LightDetection");
                lightDetectionEmo = createSpeakUnit("LightDetectionEmo");
            }

            // If no reaction speech was generated, nothing is spoken
            if (lightDetection == null && lightDetectionEmo == null) {

                // When neither reaction unit exists, the call returns null even if a greeting or
                // category list was found, so that list is dropped.
                return null;
            }

            List<SpeechItem> followingSpeakList = speakList;
            speakList = new ArrayList<SpeechItem>();

            if (lightDetection != null) {

                // The reaction unit gets a Comment card, and the following list comes after the
                // reaction and its emo unit.
                lightDetection.setCardType(SpeechItem.CardType.Comment);
                speakList.add(lightDetection);
            }
            if (lightDetectionEmo != null) {

                speakList.add(lightDetectionEmo);
            }

            // Append the greeting or category speech after the reaction
            if (followingSpeakList != null) {

                speakList.addAll(followingSpeakList);
            }
        }

        return speakList;
    }

    @Override
    public boolean isExclusive() {


        return true;
    }
}
