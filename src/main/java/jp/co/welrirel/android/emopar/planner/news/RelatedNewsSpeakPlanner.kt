/*
 * Holds one related news record handed over by another agent and speaks it at most once. onExtra
 * stores the record, onProgress discards it, and onMessage consumes it. Every change also goes
 * through setRecord, which keeps the preference RelatedNewsSpeakRecordKey equal to the field.
 */
package jp.co.welrirel.android.emopar.planner.news

import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.OutputType
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

class RelatedNewsSpeakPlanner : AbstractSpeechAgent() {
    private var record: NewsRecord? = null

    override fun getAgentName(): String? = NAME

    override fun onExtra(senderPlanner: String, message: Any?) {
        super.onExtra(senderPlanner, message)
        // A message of any type other than NewsRecord makes this cast throw.
        setRecord(message as NewsRecord?)
    }

    override fun onProgress(event: Int) {
        super.onProgress(event)
        setRecord(null)
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        if (record != null) {
            // The !! is needed because a mutable property cannot be smart-cast after the null
            // check. The same record is then forwarded to "NewsSpeak".
            NewsQueries.markNewsRead(appContext, record!!.id)
            this.notifyExtra("NewsSpeak", record)
        }
        // Cleared after every message, so the record cannot be spoken twice.
        setRecord(null)
    }

    private fun setRecord(newRecord: NewsRecord?) {
        record = newRecord
        AppPreferences.getInstance().put("RelatedNewsSpeakRecordKey", newRecord)
    }

    companion object {
        const val NAME: String = "RelatedNewsSpeak"
    }
}
