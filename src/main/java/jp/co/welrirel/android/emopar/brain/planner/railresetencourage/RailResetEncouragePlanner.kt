/*
 * Registers a speech agent named RailResetEncourage that, on each incoming message, runs the base
 * handling and then marks itself INVISIBLE.
 */
package jp.co.welrirel.android.emopar.brain.planner.railresetencourage

import app.model.AbstractSpeechAgent
import app.model.OutputType
import app.model.SpeechPriority

class RailResetEncouragePlanner : AbstractSpeechAgent()
{
    companion object {
        private const val AGENT_NAME = "RailResetEncourage"
    }

    override fun getAgentName(): String = AGENT_NAME

    override fun onMessage(output: OutputType) {
        // The base handler runs first, so INVISIBLE overrides any priority it sets.
        super.onMessage(output)
        setPriority(SpeechPriority.INVISIBLE)
    }
}
