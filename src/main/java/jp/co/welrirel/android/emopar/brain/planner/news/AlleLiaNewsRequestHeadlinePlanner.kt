/*
 * On each output, marks as read the first id of the stored "AlleLiaRequestHeadlineIdList" array.
 * When the agent finishes, it records a "through" history entry under "News".
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.OutputType
import allelia.history.AlleLiaHistoryDao
import settings.AppPreferences

class AlleLiaNewsRequestHeadlinePlanner : AbstractSpeechAgent() {
    override fun getAgentName(): String {
        return "AlleLiaNewsRequestHeadline"
    }

    override fun onFinish() {
        super.onFinish()
        AlleLiaHistoryDao.insertHistory(appContext, "through", "News")
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)

        AppPreferences.getInstance()
            .getStringArray("AlleLiaRequestHeadlineIdList")
            ?.let {
                // An empty array passes null here, and a missing array skips the call.
                NewsQueries.markNewsRead(appContext, it.getOrNull(0))
            }
    }

    companion object
}
