/*
 * Speech agent that overrides only getAgentName; everything else comes from AbstractSpeechAgent.
 */
package jp.co.welrirel.android.emopar.brain.planner.carelist;

import app.model.AbstractSpeechAgent;

public class CareListSchedulePlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "CareListSchedulePlanner";
    }

}
