/*
 * Speaks on battery events, reading the category as a state number: 1 and 2 play the charge start
 * and end topics, 3 plays LowBatteryEmo, and anything else or a non-number returns null. Charge
 * start and end first try a greeting through a shared GreetingSpeakPlanner and return it when it
 * yields units. Otherwise the charge state preference is stored and the StartCharge or EndCharge
 * pair is built. The creator runs exclusively.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.environment.db.contact.BatteryChargeData;
import settings.AppPreferences;
import speech.SpeechItem;

/**
  * 充電開始、終了時のトリガー.
  */
public class BatterySpeakListCreator extends AbstractSpeakListCreator {

    private GreetingSpeakPlanner greetingCreator;

    /**
     * Constructor.
     * @param scenarioManager シナリオマネージャー
     */
    public BatterySpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
        greetingCreator = new GreetingSpeakPlanner(scenarioManager, speakPlanner);
    }

    private List<SpeechItem> createChargeSpeakList(boolean isStart) {
        // The context is copied on each call because setContext may come after the greeting
        // creator was built.
        greetingCreator.setContext(getContext());

        // 充電時でも挨拶は優先して再生
        List<SpeechItem> list = greetingCreator.createSpeakList("");
        // A greeting returns before ChargeStateKey is written, so in that case the stored charge
        // state is left unchanged.
        if (list != null && list.size() > 0) {
            return list;
        }

        // 充電開始終了に合わせて充電状態を更新
        AppPreferences.getInstance().putValue("ChargeStateKey",
                isStart ? BatteryChargeData.ChargeState.START : BatteryChargeData.ChargeState.STOP);

        return createCategorySpeakList(isStart ? "StartCharge" : "EndCharge");
    }

    @Override
    public List<SpeechItem> createSpeakList(String category) {
        int state;
        try {
            state = Integer.parseInt(category);
        } catch (NumberFormatException e) {
            return null;
        }

        List<SpeechItem> list;

        switch (state) {
            case 1: // START
                list = createChargeSpeakList(true);
                break;

            case 2: // END
                list = createChargeSpeakList(false);
                break;

            case 3: // LOW
                // For the low battery state an empty list, not null, is returned when its unit
                // cannot be built.
                list = new ArrayList<>();
                SpeechItem lowUnit = createSpeakUnit("LowBatteryEmo");
                if (lowUnit != null) {
                    list.add(lowUnit);
                }
                break;

            default:
                return null;
        }

        return list;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "Battery", "ValvaVioState" };
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
