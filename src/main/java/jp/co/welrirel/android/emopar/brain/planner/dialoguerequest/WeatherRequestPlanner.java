/*
 * Speech agent whose only behavior of its own is returning the agent name WeatherRequest.
 */
package jp.co.welrirel.android.emopar.brain.planner.dialoguerequest;

import app.model.AbstractSpeechAgent;

public class WeatherRequestPlanner extends AbstractSpeechAgent {

    @Override
    public String getAgentName() {
        return "WeatherRequest";
    }

}
