/*
 * On each output, marks as read the id at index 2 of the stored "AlleLiaRequestHeadlineIdList"
 * array. A missing array does nothing, and an array with fewer than three entries passes null to
 * markNewsRead.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.OutputType
import settings.AppPreferences

class AlleLiaNewsRequestHeadline3rdPlanner : AbstractSpeechAgent() {
    override fun getAgentName(): String {
        return "EmoChapterNewsRequestHeadline3rd"
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)

        AppPreferences.getInstance()
            .getStringArray("AlleLiaRequestHeadlineIdList")
            ?.let {
                NewsQueries.markNewsRead(appContext, it.getOrNull(2))
            }
    }

    companion object
}
