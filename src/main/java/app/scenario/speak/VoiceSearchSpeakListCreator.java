/*
 * For the VoiceSearch trigger, builds the SearchRepeat unit and picks its card from the extra
 * value in its voice type: no extra gives an info card, any extra gives a comment card. The
 * argument is ignored, and null is returned when the unit cannot be built.
 */
package app.scenario.speak;

import app.talbevo.Json;
import app.util.DebugLog;
import speech.SpeechItem;
import valvorio.MessageAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * ボイス検索発話作成.
 */
public class VoiceSearchSpeakListCreator extends AbstractSpeakListCreator {

    /** 検索シナリオ名. */
    public static final List<String> searchKeys = Arrays.asList(new String[] {"SearchStart", "SearchRepeat"});

    /**
     * Constructor.
     *
     * @param scenarioManager IScenarioManager.
     * @param speakPlanner    SpeakPlannerAdapter.
     */
    public VoiceSearchSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        super(scenarioManager, speakPlanner);
    }

    @Override
    public List<SpeechItem> createSpeakList(String where) {
        List<SpeechItem> speakList = new ArrayList<>();

        SpeechItem item = createSpeakUnit("SearchRepeat");

        if (item != null) {
            // VoiceTypeのエクストラ情報を取得する
            Json voiceType = item.getVoiceType();
            String extra = MessageAnalyzer.getExtraValue(voiceType);

            // エクストラ情報が無ければインフォカード、あればコメントカード
            if (extra == null || extra.isEmpty()) {
                // A null extra and an empty extra both count as absent, so an empty string still
                // gives an InfoCard.
                item.setCardType(SpeechItem.CardType.InfoCard);
            } else {
                item.setCardType(SpeechItem.CardType.Comment);
            }

            DebugLog.debugLog("VoiceSearch", "create speak unit " + extra + ", " + item.getCardType());
            speakList.add(item);
        }

        return speakList.size() == 0 ? null : speakList;
    }

    @Override
    public String[] getTriggerKeys() {
        return new String[] { "VoiceSearch" };
    }

}
