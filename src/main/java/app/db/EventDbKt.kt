package app.db

import android.content.Context
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data

/** The event database, as the downloaders, the recommender and the visit detector reach it. */
val repository get() = EventRepository

/**
 * The event database under the names that the planner, the backup and upload readers and the
 * event module use; each call is handed on to [EventRepository].
 */
abstract class EventDbKt {

    companion object {

        val repository get() = EventRepository

        fun countEvents(context: Context): Int = EventRepository.countEvents(context)

        fun clearAll(context: Context) = EventRepository.clearAll(context)

        fun saveLastUpdate(context: Context, prefCode: String, lastUpdate: Long) =
            EventRepository.saveLastUpdate(context, prefCode, lastUpdate)

        /** イベント情報の状態。未登録の場合は -1。 */
        @JvmStatic
        fun getStatus(context: Context, id: String?): Int = EventRepository.getStatus(context, id)

        @JvmStatic
        fun saveStatus(context: Context, id: String?, status: Int) =
            EventRepository.saveStatusRecord(context, id, status)

        @JvmStatic
        fun saveVisit(context: Context, event: VisitEventInfo2Data) =
            EventRepository.saveVisitEvent(context, event)

        /** The visits inserted from [start] to [end] (both inclusive, in ms), newest first. */
        fun getVisitEvents(context: Context, start: Long, end: Long): List<VisitEventInfo2Data> =
            EventRepository.getVisitsInsertedBetween(context, start, end)
    }
}
