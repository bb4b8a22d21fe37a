/*
 * Builds the rows of a schedule card: upcoming calendar events come first, then care-list to-do
 * items, with a separator and a rule between the two groups when both are present. Calendar rows
 * are added only when the planner consent is fully agreed and calendar read permission is granted.
 * refreshItems builds a new list and swaps it into scheduleItems, setting the update flag, only
 * when it differs by the row classes' equals. It runs at construction and on each onResume, which
 * requests a view update when it returns true; a holder reads the rows through getItems.
 */
package app.deck3

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.consent.ConsentPreferenceManager
import app.db.CareListRepository
import app.list.ListItem
import app.util.DateUtils
import app.util.DebugLog
import app.util.JapaneseText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.carelist.SimpleCareListActivity
import jp.co.welrirel.android.emopar.deck.CareListBubbleData
import jp.co.welrirel.android.emopar.planner.schedule.CalendarInstances
import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner
import jp.co.welrirel.android.environment.db.data.CareListTodoItem

class DeckScheduleData(context: Context) : ListItem(context) {
    /**
     * Starts empty, so the first refresh that yields any row counts as a change.
     */
    private var scheduleItems: List<ScheduleItem>  = ArrayList()
    init {
        DebugLog.debugLog(TAG, "init")
        refreshItems()
    }
    fun getItems(): List<ScheduleItem> { return  scheduleItems }

    /**
     * Compares sizes, then each pair with equals, so two lists that differ only in a row's intent
     * count as the same.
     */
    private fun sameItems(seq1: List<Any>, seq2: List<Any>): Boolean {
        var i = 0
        val size1 = seq1.size
        val size2 = seq2.size
        if (size1 != size2) { return false }
        while (i < size1) {
            if (seq1[i] != seq2[i]) { return false }
            ++i
        }
        return true
    }

    /**
     * Returns isUpdated() rather than whether this call changed anything, so it also returns true
     * while an earlier update flag has not yet been cleared by a holder.
     */
    fun refreshItems(): Boolean {
        val tempList = ArrayList<ScheduleItem>()

        //***********//
        // Calendar  //
        //***********//
        if (ConsentPreferenceManager.getInstance(
                getContext()
            ).isFullyAgreedFor(SchedulePlanner::class.java.name
            ) && ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val instance = Calendar.getInstance()
            val start = instance.timeInMillis
            DateUtils.clearTimeOfDay(instance)
            // end is counted from the time-cleared instance, not from start, so the window ends on
            // a day boundary about eight days ahead rather than exactly 8×24 hours after now.
            val end = instance.timeInMillis + TimeUnit.DAYS.toMillis(8)
            val instances = CalendarInstances.queryInstancesFiltered(getContext(), start, end, false)
            // A null result skips the calendar group and leaves only care-list rows.
            if (instances != null) {
                val format = SimpleDateFormat("H:mm", Locale.getDefault())
                // Only CalendarEvent elements become rows, and events with an empty title are
                // skipped.
                for (calendarInfo in instances.filterIsInstance<CalendarInstances.CalendarEvent>()) {
                    if (TextUtils.isEmpty(calendarInfo.title)) {
                        continue
                    }

                    // All-day events show the relative date with a fixed all-day suffix; timed
                    // events show the relative date, a space, then the start time, so a 09:05
                    // start ends in "9:05".
                    val subtitle = if (calendarInfo.allDay) {
                        JapaneseText.relativeDate(calendarInfo.beginTime, "M/d") + " 終日" } else {
                        JapaneseText.relativeDate(
                            calendarInfo.beginTime, "M/d ") + format.format(calendarInfo.beginTime) }
                    // The view intent targets the calendar provider's time path with the begin
                    // time in milliseconds appended, so opening a row shows the calendar at that
                    // moment.
                    val builder = ContentUris.appendId(
                        CalendarContract.CONTENT_URI.buildUpon().appendPath("time"),
                        calendarInfo.beginTime
                    )
                    tempList.add(TimedItem(
                        calendarInfo.title,
                        subtitle,
                        R.drawable.status_schedule_normal,
                        Intent(Intent.ACTION_VIEW).setData(builder.build())
                    ))

                    // Checked after adding, and only calendar rows are in the list at this point,
                    // so at most 7 events are kept.
                    if (tempList.size >= 7) {
                        break
                    }
                }
            }
        }

        //***********//
        // Carelist  //
        //***********//
        val todoItems = CareListRepository.getTodoItems(getContext())
        // One intent is shared by every to-do row.
        val openCareListIntent =
            Intent(getContext(), SimpleCareListActivity::class.java)
        openCareListIntent.putExtra("open_carelist", true)
        if (todoItems.isNotEmpty()) {
            // The divider rows are added only after calendar rows, so a list with only to-dos
            // starts directly with them.
            if (tempList.isNotEmpty()) {
                tempList.add(
                    ScheduleItem(null, R.layout.bubble_layout_schedule_separator, null)
                )
                tempList.add(
                    ScheduleItem(null, R.layout.bubble_layout_schedule_hr, null)
                )
            }
            // Only CareListTodoItem elements become rows, and their count is not capped.
            for (todoItem in todoItems.filterIsInstance<CareListTodoItem>()) {
                tempList.add(
                    TimedItem(
                            todoItem.title,
                            CareListBubbleData.formatDeadline(todoItem.limitTimestamp),
                            R.drawable.status_task_normal,
                            openCareListIntent
                        )
                )
            }
        }

        // When nothing changed, the previous list object is kept and the flag is left as it was.
        if (!sameItems(scheduleItems, tempList)) {
            DebugLog.debugLog(TAG, "updateDataList updated tempListSize:${tempList.size}")
            scheduleItems = tempList
            setUpdated(true)
        }

        return isUpdated()
    }

    override fun isEmpty(): Boolean { return scheduleItems.isEmpty() }

    override fun onResume() {
        DebugLog.debugLog(TAG, "onResume")
        if (refreshItems()) {
            // 表示するものが変わったので更新処理の開始を要求する
           requestUpdate()
        }
    }

    /**
     * Equality uses only title and layout, not the intent; divider rows have null titles, so two
     * rows with the same layout are equal.
     */
    open class ScheduleItem(val title: String?, val layoutRes: Int, val intent: Intent?) {
        override fun equals(o: Any?): Boolean {
            if (o !is ScheduleItem) return false
            return title.equals(o.title) && layoutRes == o.layoutRes
        }
        override fun hashCode(): Int { return 31 * (title?.hashCode() ?: 0) + layoutRes }
    }

    class TimedItem(title: String, val subtitle: String?, val iconRes: Int, intent: Intent)
        : ScheduleItem(title, R.layout.bubble_layout_schedule_event, intent) {
        override fun equals(o: Any?): Boolean {
            // The title, row layout, subtitle and icon all count here, so a subtitle change
            // makes the items differ.
            if (o !is TimedItem) return false
            return title.equals(o.title) && layoutRes == o.layoutRes &&
                subtitle == o.subtitle && iconRes == o.iconRes
        }
        override fun hashCode(): Int {
            // Built on the parent hash plus subtitle and icon, matching the fields this equals
            // compares.
            return 31 * (31 * (super.hashCode()) + (subtitle?.hashCode() ?: 0)) + iconRes
        }
    }

    companion object {
        private const val TAG = "DeckScheduleHolderData"
    }
}
