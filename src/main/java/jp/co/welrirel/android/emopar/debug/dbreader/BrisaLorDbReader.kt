/*
 * Turns every visit that SpotRepository.getAllVisits returns into one display string for a debug
 * list, keeping the repository's order. Opening an entry does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.SpotRepository
import java.text.SimpleDateFormat
import java.util.Locale

class BrisaLorDbReader : DbReader {
    override fun readItems(pContext: Context): MutableList<String> {
        // The start and end times leave out the year and the insert time includes it. Each item
        // therefore has three lines: the time range, the name after a full-width space, and the
        // insert stamp.
        return SpotRepository.getAllVisits(pContext).let { visits ->
            SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).let { sdf1 ->
                SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).let { sdf2 ->
                    visits.map {
                        "${sdf1.format(it.startTime)}" +
                                " 〜 " +
                                "${sdf1.format(it.endTime)}" +
                                "\n　${it.name}\n insert: ${sdf2.format(it.insertTime)}"
                    }.toMutableList()
                }
            }
        }
    }

    /**
     * This is left empty, so tapping a visit has no effect.
     */
    override fun openItem(pContext: Context?, index: Int) {
    }

    override fun getTitle(): String {
        return "訪問スポット"
    }
}
