/*
 * Speech agent that, on resume, drops to BACKGROUND priority when VoiceCommandParser reports
 * speech as available but not supported; in every other case it leaves priority unchanged.
 */
package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import app.memo.VoiceCommandParser;
import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;

public class EmoMemoTriggerPlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "EmoMemoTrigger";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VoiceCommandParser.isSpeechAvailable(getAppContext())) {
            if (!VoiceCommandParser.isSpeechSupported(getAppContext())) {
                setPriority(SpeechPriority.BACKGROUND);
            }
        }
    }
}
