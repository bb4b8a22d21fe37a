/*
 * Orders news records by userInterest ascending, so lower values sort first and equal values
 * compare as 0.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import jp.co.welrirel.android.environment.db.data.NewsRecord

class UserInterestComparator : Comparator<NewsRecord> {
    override fun compare(o1: NewsRecord, o2: NewsRecord): Int {
        return compareValues(o1.userInterest, o2.userInterest)
    }
}
