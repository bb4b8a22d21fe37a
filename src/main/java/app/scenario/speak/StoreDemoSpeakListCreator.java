/*
 * Builds the store demo sequence for the StoreDemoSpeakList trigger and for the StoreDemoStart
 * topic of the filtered search. It holds nine scenarios from StoreDemoStart to StoreDemoEnd, added
 * in play order with no DateTime unit.
 */
package app.scenario.speak;

import speech.SpeechItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

public class StoreDemoSpeakListCreator extends AbstractSpeakListCreator {

    public StoreDemoSpeakListCreator(IScenarioManager manager, SpeakPlannerAdapter adapter) {
        super(manager, adapter);
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        List<SpeechItem> speechList = new ArrayList<>();

        /* 店頭デモ開始 */
        speechList.add(buildSpeakUnit("StoreDemoStart", "StoreDemoStart"));
        
        // The second argument is the info card title, which lags behind the scenario key.
        // StoreDemoFirst shows the StoreDemoStart card, Third to Sixth share the StoreDemoSecond
        // card, and Seventh already shows StoreDemoEnd.
        speechList.add(buildSpeakUnit("StoreDemoFirst", "StoreDemoStart"));
        
        speechList.add(buildSpeakUnit("StoreDemoSecond", "StoreDemoFirst"));
        
        speechList.add(buildSpeakUnit("StoreDemoThird", "StoreDemoSecond"));

        speechList.add(buildSpeakUnit("StoreDemoFourth", "StoreDemoSecond"));
        
        speechList.add(buildSpeakUnit("StoreDemoFifth", "StoreDemoSecond"));
        
        speechList.add(buildSpeakUnit("StoreDemoSixth", "StoreDemoSecond"));
        
        speechList.add(buildSpeakUnit("StoreDemoSeventh", "StoreDemoEnd"));
        
        /* 店頭デモ終了 */
        speechList.add(buildSpeakUnit("StoreDemoEnd", "StoreDemoEnd"));
        
        return speechList;
    }
    @Override
    public String[] getTriggerKeys() {
        return new String[] {"StoreDemoSpeakList"};
    }

}
