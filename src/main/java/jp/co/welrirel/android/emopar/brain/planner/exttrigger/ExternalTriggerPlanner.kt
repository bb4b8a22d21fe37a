/*
 * A speech agent that only names itself "ExternalTrigger"; all its behaviour comes from
 * AbstractSpeechAgent.
 */
package jp.co.welrirel.android.emopar.brain.planner.exttrigger

import app.model.AbstractSpeechAgent

class ExternalTriggerPlanner : AbstractSpeechAgent() {

    override fun getAgentName(): String = "ExternalTrigger"
}
