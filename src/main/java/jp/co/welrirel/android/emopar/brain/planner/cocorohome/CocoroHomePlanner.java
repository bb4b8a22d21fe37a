/*
 * Speech agent whose only override returns the agent name CocoroHome.
 */
package jp.co.welrirel.android.emopar.brain.planner.cocorohome;

import app.model.AbstractSpeechAgent;

public class CocoroHomePlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "CocoroHome";
    }
}
