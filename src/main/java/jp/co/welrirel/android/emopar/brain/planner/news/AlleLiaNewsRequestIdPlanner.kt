/*
 * Holds the id of a news record the user picked, and marks that record read when this agent
 * produces output. The id arrives through onExtra from the agent named "AlleLiaNews", or is
 * restored on a dialogue request from the stored "AlleLiaRequestId" array.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.DialogueEvent
import app.model.OutputType
import allelia.history.AlleLiaHistoryDao
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

class AlleLiaNewsRequestIdPlanner : AbstractSpeechAgent() {
    /**
     * Set by onExtra or a dialogue request, and cleared after each output.
     */
    private var requestId: String? = null

    override fun getAgentName(): String {
        return "AlleLiaNewsRequestId"
    }

    override fun onEvent(event: DialogueEvent?, key: String?) {
        super.onEvent(event, key)

        if (event == DialogueEvent.DIALOGUE_REQUEST) {
            // The !! throws if the array is not stored. An empty array or empty first entry leaves
            // requestId as it was.
            AppPreferences
                .getInstance()
                .getStringArray("AlleLiaRequestId")!!
                .takeIf {
                    it.isNotEmpty() && (it.getOrNull(0)?.isNotEmpty() == true)
                }
                ?.getOrNull(0)
                ?.also {
                    requestId = it
                }
            // Recorded on every dialogue request, with key as given, whether or not an id was
            // restored.
            AlleLiaHistoryDao.insertHistory(appContext, "speak($key)", "News")
        }
    }

    override fun onExtra(senderPlanner: String, extra: Any?) {
        super.onExtra(senderPlanner, extra)

        // Accepts only records from the agent named "AlleLiaNews". The id is persisted so a
        // later DIALOGUE_REQUEST can restore it.
        if (senderPlanner == "AlleLiaNews" && extra is NewsRecord) {
            AppPreferences.getInstance().putStringArray("AlleLiaRequestId", arrayOf(extra.id))
            requestId = extra.id
            notifyKeyword()
        }
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        // Cleared after marking, so a second output without a new id marks nothing.
        requestId?.also {
            NewsQueries.markNewsRead(appContext, it)
        }
        requestId = null
    }

    companion object
}
