package app.reminder

import java.util.Date

/**
 * The schedule entry that the schedule planners hand to the gadgets and collectors (through
 * AppPreferences): its title, start and end, whether it lasts all day, and whether it may be
 * notified through the calendar app. The constructor's parameter names are the ones its Kotlin
 * callers pass; the fourth flag tells whether the entry carries extra info, which no reader asks.
 */
class Reminder(
    val title: String?,
    timestamp: Date,
    count: Date,
    isClicked: Boolean,
    @Suppress("UNUSED_PARAMETER") isRemove: Boolean,
    isPick: Boolean
) {
    val startTime: Date = timestamp
    val endTime: Date = count
    val isAllDay: Boolean = isClicked
    val isNotify: Boolean = isPick
}
