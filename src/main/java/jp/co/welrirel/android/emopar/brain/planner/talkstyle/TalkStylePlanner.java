/*
 * Speech agent named "TalkStyle" that overrides only its name and inherits all other behaviour.
 */
package jp.co.welrirel.android.emopar.brain.planner.talkstyle;

import app.model.AbstractSpeechAgent;

/**
 * 話し方（TalkStyle）のプランナ
 */
public final class TalkStylePlanner extends AbstractSpeechAgent {
    @Override
    public String getAgentName() {
        return "TalkStyle";
    }
}
