/*
 * Formats every rail delay record from SyviVexDao as one comma-separated debug line holding line
 * name, category, situation, cause and occurrence time. Entries cannot be opened.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.SyviVexDao
import jp.co.welrirel.android.environment.db.data.SyviVexData
import java.text.SimpleDateFormat
import java.util.Locale

class SyviVexDbReader : DbReader {
    override fun readItems(pContext: Context?): MutableList<String> {
        // The pattern uses HH/mm, so 14:05 prints as 14/05.
        val sdf = SimpleDateFormat("MM/dd HH/mm", Locale.getDefault())
        return mutableListOf<String>().also { list ->
            (SyviVexDao.getAllRailDelays(pContext!!) as List<SyviVexData>).forEach {
                // An occurrence time of zero or less prints as "-" instead of a date counted from
                // the epoch.
                val occurText = if (it.occurrenceTime > 0) sdf.format(it.occurrenceTime) else "-"
                list.add("${it.lineName},${it.category},${it.situation},${it.cause},$occurText")
            }
        }
    }

    override fun openItem(pContext: Context?, index: Int) {
        // do nothing
    }

    override fun getTitle(): String {
        return "遅延情報"
    }
}
