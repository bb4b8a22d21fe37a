package app.reminder

import java.util.Date

/**
 * One calendar schedule as the planners hand it on: its title, start and end, whether it lasts
 * all day, whether it carries extra notes, and whether it is to be shown (isNotify).
 */
class Reminder(
    val title: String,
    timestamp: Date,
    count: Date,
    isClicked: Boolean,
    isRemove: Boolean,
    isPick: Boolean
) {
    val startTime: Date = timestamp
    val endTime: Date = count
    val isAllDay: Boolean = isClicked
    val hasNotes: Boolean = isRemove
    val isNotify: Boolean = isPick
}
