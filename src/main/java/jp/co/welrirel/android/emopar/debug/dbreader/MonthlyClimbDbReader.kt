/*
 * Shows recent monthly climb records on a debug screen, passing 100 to the DAO and rendering each
 * record with toString.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.MonthlyClimbDao

/**
 * 上がった距離
 */
class MonthlyClimbDbReader : DbReader {
    override fun getTitle(): String {
        return "上がった距離"
    }

    override fun readItems(context: Context): List<String> {
        val items = MonthlyClimbDao.getRecentClimbs(context, 100)

        return items.map { it.toString() }
    }

    override fun openItem(context: Context?, index: Int) {
    }
}
