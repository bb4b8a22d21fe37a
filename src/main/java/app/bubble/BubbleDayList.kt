/*
 * Builds up to seven days of bubble entries, oldest first and ending with today, each stamped at
 * noon of its day. The init block walks the day offsets from the oldest down to zero. For each
 * offset, buildBubbles instantiates every habit and visit class reflectively, lets each compute
 * its data for that day, and keeps only entries with a positive layoutType. Each day's bubbles are
 * sorted by priority, then sequence, before the day is stored.
 */
package app.bubble

import android.content.Context
import app.db.OperatingTimeStore
import app.history2.ListenerHolder
import app.list.ListItem
import app.util.DateUtils
import java.util.Calendar
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.deck.emolog.BubbleData

class BubbleDayList(context: Context) : ListItem(context) {
    val days = mutableListOf<BubbleDay>()

    override fun isEmpty() = days.isEmpty()

    init {
        // Capped at 6, so at most seven entries exist. A day count of 0 gives -1, the loop below
        // runs zero times and isEmpty reports true.
        var today = minOf(OperatingTimeStore.getTodayDayCount(context) - 1, 6)
        val baseCalendar = Calendar.getInstance().apply {
            DateUtils.clearTimeOfDay(this)
            set(Calendar.HOUR_OF_DAY, 12)
        }
        // One entry per day at noon, oldest first, ending with today
        var timestamp = baseCalendar.timeInMillis - TimeUnit.DAYS.toMillis(today.toLong())
        // With today = 2 the loop yields offsets 2, 1, 0, and timestamp advances one day on each
        // pass, ending at noon today.
        for (offsetDay in today downTo 0) {
            val bubbles = buildBubbles(context, offsetDay, timestamp)
            days.add(BubbleDay(timestamp, bubbles))
            timestamp += TimeUnit.DAYS.toMillis(1)
        }
    }

    private fun buildBubbles(context: Context, offsetDay: Int, timestamp: Long): ArrayList<BubbleItem> {
        val bubbles = ArrayList<BubbleItem>()
        for (cls in BubbleClassLists.getHabitClasses().filterIsInstance<Class<*>>()) {
            // A class that cannot be instantiated or accessed is logged and skipped, so the other
            // classes still contribute to the day.
            try {
                val instance = cls.newInstance() as BubbleData
                instance.update(context, offsetDay, timestamp)
                if (instance.layoutType > 0) {
                    bubbles.add(BubbleItem(context, instance))
                }
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
        for (cls in BubbleClassLists.getVisitClasses().filterIsInstance<Class<*>>()) {
            try {
                val instance = cls.newInstance() as ListenerHolder
                instance.notifyRecorded(context, offsetDay, timestamp)
                // Only listeners that are BubbleData are kept; other listener types are ignored.
                for (data in instance.listeners.filterIsInstance<BubbleData>()) {
                    if (data.layoutType > 0) {
                        bubbles.add(BubbleItem(context, data))
                    }
                }
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
        // Ascending order: lower priority comes first, and equal priorities fall back to the lower
        // sequence.
        bubbles.sortWith(Comparator { m, m1 -> compareBubbles(m, m1) })
        return bubbles
    }

    class BubbleDay(val timestamp: Long, val bubbleList: ArrayList<BubbleItem>)

    private fun compareBubbles(a: BubbleItem, b: BubbleItem): Int {
        val priorityA = a.priority
        val priorityB = b.priority
        return if (priorityA != priorityB) priorityA - priorityB else a.sequence - b.sequence
    }
}
