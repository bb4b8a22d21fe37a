/*
 * Supplies only the agent name "StoreDemoEnd"; all behaviour comes from AbstractSpeechAgent.
 */
package jp.co.welrirel.android.emopar.planner.demo;

import app.model.AbstractSpeechAgent;

/**
 * 店頭デモ終了プランナー.
 */
public class StoreDemoEndPlanner extends AbstractSpeechAgent {
    @Override
    public String getAgentName() {
        return "StoreDemoEnd";
    }
}
