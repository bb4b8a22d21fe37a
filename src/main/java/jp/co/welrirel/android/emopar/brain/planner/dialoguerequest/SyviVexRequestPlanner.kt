/*
 * Toggles the "ServerAccessPermission" preference around a dialogue request. Any event sets it to
 * true. When this agent's output is delivered, it is set to false and then the "SyviVex" extra is
 * notified with a null payload.
 */
package jp.co.welrirel.android.emopar.brain.planner.dialoguerequest

import app.model.AbstractSpeechAgent
import app.model.DialogueEvent
import app.model.OutputType
import settings.AppPreferences

class SyviVexRequestPlanner
    : AbstractSpeechAgent() {

    override fun getAgentName(): String = AGENT_NAME

    override fun onEvent(event: DialogueEvent?, userText: String?) {
        super.onEvent(event, userText)

        val shared = AppPreferences.getInstance()
        // Set on every event, whatever the event type or user text, including nulls.
        shared.putBoolean("ServerAccessPermission", true)
    }

    override fun onMessage(outputType: OutputType) {
        super.onMessage(outputType)
        val shared = AppPreferences.getInstance()
        // The flag is cleared before the "SyviVex" extra is notified.
        shared.putBoolean("ServerAccessPermission", false)
        notifyExtra("SyviVex", null)
    }

    companion object {
        private const val AGENT_NAME = "SyviVexRequest"

    }
}
