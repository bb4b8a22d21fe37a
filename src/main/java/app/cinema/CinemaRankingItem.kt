/*
 * Loads cinemas from CinemaDao when constructed, but only if the user fully agreed to the cinema
 * ranking planner and the data was updated within the last 7 days; the loaded list is then sorted
 * by ascending rank, and otherwise items stays empty.
 */
package app.cinema

import android.content.Context
import app.consent.ConsentPreferenceManager
import app.db.CinemaDao
import java.util.Comparator
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.planner.cinemaranking.CinemaRankingPlanner
import jp.co.welrirel.android.environment.db.data.CinemaData
import app.list.ListItem

class CinemaRankingItem(context: Context) : ListItem(context) {
    /**
     * Initialized before the init block below, since Kotlin runs initializers in declaration
     * order.
     */
    private val _items: MutableList<CinemaData> = if (isRankingFresh()) CinemaDao.getCinemaList(context, (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14)), false, 20) as MutableList<CinemaData>
    else ArrayList()

    val items: List<CinemaData>
        get() = _items

    override fun isEmpty(): Boolean =
        _items.isEmpty()

    init { if (_items.size > 1) _items.sortWith(CinemaRankComparator()) }

    private fun isRankingFresh(): Boolean {
        // プランナーの利用同意を確認
        if (!ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(CinemaRankingPlanner::class.java.name)) return false
        // 最終更新から7日以内か
        val updateTime = CinemaDao.getLastUpdateMillis(context)
        // A last update 8 days ago gives a difference above 7 days, so the result is false and no
        // cinemas load.
        return ((System.currentTimeMillis() - updateTime) <= TimeUnit.DAYS.toMillis(7))
    }

    class CinemaRankComparator : Comparator<CinemaData> {
        override fun compare(o1: CinemaData, o2: CinemaData): Int {
            return compareValues(o1.rank, o2.rank)
        }
    }
}
