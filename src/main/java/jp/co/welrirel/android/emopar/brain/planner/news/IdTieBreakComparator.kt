/*
 * Wraps another NewsRecord comparator and, only when that comparator reports a tie, orders by id
 * descending, so the larger id comes first.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import jp.co.welrirel.android.environment.db.data.NewsRecord

class IdTieBreakComparator(private val comparator: Comparator<NewsRecord>) : Comparator<NewsRecord> {
    override fun compare(o1: NewsRecord, o2: NewsRecord): Int {
        //タイブレークはID降順
        val compare = comparator.compare(o1, o2)
        return when (compare) {
            0 -> compareValues(o2.id, o1.id)
            else -> compare
        }
    }
}
