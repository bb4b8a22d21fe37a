/*
 * Builds the gadget's recent-history list item from the GadgetBubbleHistoryData entries stamped
 * within the last three hours, filtered once at construction, and reports the item as empty when
 * none remain.
 */
package app.gadget.ui

import android.content.Context
import app.list.ListItem
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistory
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistoryData
import java.util.concurrent.TimeUnit

class GadgetRecentHistory(context: Context) : ListItem(context) {
    // History entries from the last three hours
    val recentHistory: List<GadgetBubbleHistoryData> = GadgetBubbleHistory.getHistory().let { history ->
        val threshold = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)
        history.filterIsInstance<GadgetBubbleHistoryData>().filter { it.timestamp >= threshold }
    }

    override fun isEmpty(): Boolean = recentHistory.isEmpty()
}
