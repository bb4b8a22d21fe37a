/*
 * Speech agent named "NewsHeadline3rd" that, after the base class handles each message, reads the
 * NewsRecord stored under KeyHeadlineNewsList2 and passes its id to NewsQueries.markNewsRead.
 */
package jp.co.welrirel.android.emopar.planner.news

import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.OutputType
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

class NewsHeadline3rdPlanner : AbstractSpeechAgent() {
    override fun getAgentName(): String? = NAME

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        val record = AppPreferences.getInstance()
            .get("KeyHeadlineNewsList2") as NewsRecord?
        if (record != null) {
            NewsQueries.markNewsRead(appContext, record.id)
        }
    }

    companion object {
        const val NAME: String = "NewsHeadline3rd"
    }
}
