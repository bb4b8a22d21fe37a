/*
 * Builds the full set of bubbles, drops those already completed and caps the result. Every
 * candidate is constructed on each call, so constructors with side effects, such as stored
 * timestamps or state resolution, run even for bubbles that are later filtered out. List order is
 * the display priority, because the cap keeps the head of the list.
 */
package bubble

import android.content.Context
import app.collector.CollectorException
import app.collector.DataProviderException

/**
 * Register Bubble here.
 *
 */
object BubbleRegistry {
    /**
     * A maxBubbles of zero or less disables the cap. With five incomplete bubbles and maxBubbles
     * 3, the first three are returned as a subList view of the working list.
     */
    @JvmStatic
    @Throws(DataProviderException::class, CollectorException::class)
    fun getBubbles(context: Context, maxBubbles: Int): List<Bubble> {
        // Add Bubble
        val bubbles: List<Bubble> = listOf(
            UpdateBubble(context),
            NewestBubble(context),
            PermissionBubble(context),
            MigrationBubble(context),
            CocoroIdBubble(context),
            QosAudioStreamBubble(context),
            MigrationSettingBubble(context),
            WidgetBubble(context),
            WeatherUpdateBubble(context),
            BirthdayBubble(context),
            DateBubble(context),
            HealthSupportBubble(context),
            UserInterestBubble(context),
            EventInfoTopicBubble(context),
            WidgetSettingBubble(context)
        )
        // Exclude finished items
        val bubblesIncompleted: MutableList<Bubble> = ArrayList()
        // isCompleted is read once per bubble here, so state that changes later is not reflected
        // in the returned list.
        for (data in bubbles) {
            if (!data.isCompleted) {
                bubblesIncompleted.add(data)
            }
        }
        // Limit the number of bubbles
        return if (maxBubbles > 0 && bubblesIncompleted.size > maxBubbles) bubblesIncompleted.subList(
            0,
            maxBubbles
        ) else bubblesIncompleted
    }
}
