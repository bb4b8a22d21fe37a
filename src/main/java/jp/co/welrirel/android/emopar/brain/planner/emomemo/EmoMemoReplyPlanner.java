/*
 * Speech agent whose only override returns the agent name EmoMemoReply.
 */
package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import app.model.AbstractSpeechAgent;

public class EmoMemoReplyPlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "EmoMemoReply";
    }
}
