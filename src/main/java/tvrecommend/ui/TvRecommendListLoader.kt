/*
 * Builds the list of recommended TV programs when the list item is created, but only if consent is
 * fully agreed for the planner's class name; otherwise the list stays empty. Programs come from a
 * ProgramStore cursor covering ten minutes ago to one day ahead. Each row is filtered, given a
 * badge and a priority, and turned into a TvRecommendItem. The finished list is sorted by
 * ascending priority, so lower numbers show first, and the view holder reads it through items.
 */
package tvrecommend.ui

import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import app.consent.ConsentPreferenceManager
import app.db.TvAreaHelper
import app.tv.ProgramStore
import app.list.ListItem
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.tvrecommend.TvRecommendPlanner

class TvRecommendListLoader(context: Context) : ListItem(context) {
    /**
     * Filled once by loadPrograms during construction, and isEmpty reports on it.
     */
    val items = mutableListOf<TvRecommendItem>()

    override fun isEmpty(): Boolean = items.isEmpty()

    init {
        val consentManager = ConsentPreferenceManager.getInstance(context)
        val gadgetClassName = TvRecommendPlanner::class.java.name
        if (consentManager.isFullyAgreedFor(gadgetClassName)) {
            loadPrograms()
        }
    }

    private fun loadPrograms() {
        val currentTimeMillis = System.currentTimeMillis()
        val ten_minutes_ago = currentTimeMillis - TimeUnit.MINUTES.toMillis(10)
        val one_day_later = currentTimeMillis + TimeUnit.DAYS.toMillis(1)
        val cursor = ProgramStore.queryPrograms(context, ten_minutes_ago, one_day_later)

        val dayFormat = SimpleDateFormat("E曜 HH:mm", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Caches TvAreaHelper.isGenreEnabled per genre code, so each code is looked up once per
        // load; indexOfKey tells a cached false apart from an absent key.
        val genreMap = SparseBooleanArray()
        val programIds = mutableListOf<String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val program = ProgramStore.fromCursor(context, cursor)
                // 既読
                if (program.readTimestamp > 0) {
                    continue
                }

                // ジャンル非表示
                val genreCode = program.categoryCode
                val isEnableGenre =
                    if (genreMap.indexOfKey(genreCode) >= 0)
                        genreMap.get(genreCode)
                    else {
                        val enableGenre = TvAreaHelper.isGenreEnabled(context, genreCode)
                        genreMap.put(genreCode, enableGenre)
                        enableGenre
                    }
                if (!isEnableGenre) {
                    continue
                }

                var badgeText: String? = null
                // Base priority is 6: airing subtracts 4, starting within 30 minutes subtracts 2,
                // and a keyword match subtracts 1. For example, airing with a keyword gives 1,
                // starting in 20 minutes without one gives 4, and later and unmatched stays 6.
                var priority = 6

                if (program.startDate < currentTimeMillis) {
                    // 放送中の優先順位を上げる
                    badgeText = context.getString(R.string.tv_badge_airing)
                    priority -= 4
                } else {
                    if (program.startDate <= currentTimeMillis + TimeUnit.MINUTES.toMillis(30)) {
                        // 30分以内の優先順位を上げる
                        badgeText = context.getString(R.string.tv_badge_soon)
                        priority -= 2
                    }
                }
                if (!TextUtils.isEmpty(program.interestKeyword)) {
                    // キーワードの優先順位を上げる
                    priority -= 1

                    val interestedText = context.getString(R.string.tv_badge_interested)
                    // A full-width space joins badges, so the airing or soon text comes first and
                    // the interested text follows it; with no earlier badge the interested text
                    // stands alone.
                    badgeText = (if (badgeText == null) "" else "$badgeText　") + interestedText
                }
                // The first row with a given programId is kept, and later duplicates are dropped
                // after their priority has already been computed.
                if (programIds.contains(program.programId)) {// 番組IDが重複しているか?
                    continue
                }
                programIds.add(program.programId)

                val category = TvAreaHelper.getGenreName(context, program.categoryCode)
                // The start is shown with its day name and time, the end with time only, joined by
                // 〜.
                val time = "${dayFormat.format(program.startDate)}〜${timeFormat.format(program.endDate)}"
                items.add(
                    TvRecommendItem(
                        program.programId, badgeText, program.title, category!!,
                        program.tvStationName, time, program.ktCode, priority
                    )
                )
            }
            cursor.close()

            // sortWith is stable, so items of equal priority keep their cursor order.
            if (items.size > 1) {
                items.sortWith(ItemPriorityComparator())
            }
        }
    }

    /**
     * TVお薦め項目
     */
    class TvRecommendItem(
        val id: String,
        val badge: String?,
        val title: String,
        val category: String,
        val station: String,
        val time: String,
        val ktCode: String,
        val priority: Int
    )

    class ItemPriorityComparator : Comparator<TvRecommendItem> {
        override fun compare(item1: TvRecommendItem, item2: TvRecommendItem): Int =
            compareValues(item1.priority, item2.priority)
    }
}
