/*
 * Speech agent that only supplies the name "WeatherTomorrow" and inherits everything else from
 * AbstractSpeechAgent.
 */
package jp.co.welrirel.android.emopar.planner.weather

import app.model.AbstractSpeechAgent

class WeatherTomorrowPlanner : AbstractSpeechAgent() {
    override fun getAgentName(): String? = NAME

    companion object {
        const val NAME: String = "WeatherTomorrow"
    }
}
