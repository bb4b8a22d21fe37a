/*
 * Raises this agent's speech priority to HIGH each time it resumes, adding nothing else beyond its
 * agent name.
 */
package jp.co.welrirel.android.emopar.brain.planner.reconsent;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;

/**
 * 再同意の発声を出すプランナ。
 * 開始時に発声優先順位をHIGHに変更する。
 */
public class ReConsentPlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "ReConsentPlanner";
    }

    @Override
    public void onResume() {
        super.onResume();
        setPriority(SpeechPriority.HIGH);
    }
}
