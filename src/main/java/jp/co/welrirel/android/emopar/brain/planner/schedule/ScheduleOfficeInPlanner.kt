/*
 * Stores one upcoming schedule item as a reminder in app preferences when the agent finishes,
 * before the base finish logic runs.
 */
package jp.co.welrirel.android.emopar.brain.planner.schedule

import app.model.AbstractSpeechAgent
import app.reminder.Reminder
import app.timeline.DatedLabel
import settings.AppPreferences
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListUtil
import java.util.Date

class ScheduleOfficeInPlanner : AbstractSpeechAgent() {

    companion object {
        private const val AGENT_NAME = "ScheduleOfficeIn"
        private const val PREF_KEY_SCHEDULE_DATA = "ScheduleOfficeInScheduleData"
    }

    override fun getAgentName(): String = AGENT_NAME

    override fun onFinish() {
        // Keeps only DatedLabel items that are unstarred and later than now; isClicked is
        // therefore always false for the reminders built here.
        val list = CareListUtil.getScheduleItems(appContext, 0).filterIsInstance<DatedLabel>()
            .filterNot { it.isStarred }
            .filter { it.timestamp > System.currentTimeMillis() }
            .map {
                Reminder(
                    title = it.title.replace("[エモパー]", ""),
                    timestamp = Date(it.timestamp),
                    count = Date(it.count),
                    isClicked = it.isStarred,
                    isRemove = false,
                    isPick = it.isPinned
                )
            }

        // Takes the first item in list order, not the earliest timestamp; this is null when
        // nothing matched.
        val scheduleData = list.firstOrNull()

        AppPreferences.getInstance().put(PREF_KEY_SCHEDULE_DATA, scheduleData)
        super.onFinish()
    }
}
