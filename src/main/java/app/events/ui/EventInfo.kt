package app.events.ui

import android.content.Context
import app.db.HomesDao
import app.db.repository
import app.list.ListItem
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data

/**
 * The deck's event card: the events held today near home, read when the item is made.
 * isLoaded stays false until a holder has drawn them.
 */
class EventInfo(context: Context) : ListItem(context) {
    val events: List<EventInfo2Data> =
        HomesDao.getHomeRecord(context)?.location?.let { repository.getEventsNear(context, it) } ?: emptyList()

    var isLoaded = false

    override fun isEmpty(): Boolean = events.isEmpty()
}
