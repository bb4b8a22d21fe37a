/*
 * Builds the ordered list of section classes that the deck shows. The first two entries are fixed
 * and the last two are fixed. Between them come up to two pinned classes: first the optional
 * brivaTecSection, then the first classes named in the "planner_oder" preference. After those come
 * the standard-order classes that are not already pinned. sectionClasses resolves preference names
 * to classes, and defaultSections supplies the standard order.
 */
package app.deck

import app.bubble.BubbleDayList
import app.cinema.CinemaRankingItem
import app.deck2.GourmetDeckItem
import app.deck3.DeckScheduleData
import app.events.ui.EventInfo
import app.finance.FinanceInfo
import app.gadget.ui.GadgetRecentHistory
import app.home.shortcut.HomeShortcutProvider
import app.localnews.LocalNewsItem
import app.news.NewsListItem
import app.program.rating.ProgramRatingItem
import app.syvivex.SyviVexLoader
import app.summary.SummaryCards
import app.util.DebugLog
import app.widget2.DailyInfo
import bubble.HeadData
import deck.weather.DeckWeatherHolderData
import home.cards.HomeSummaryData
import jp.co.welrirel.android.emopar.deck2.holders.spot2.Spot2Holder
import kotlin.reflect.KClass
import settings.AppPreferences
import tvrecommend.ui.TvRecommendListLoader
import ui.trends.TrendDataModel

/**
 * デッキで表示するセクションとクラスのマッピング
 */
object DeckSections {
    /** デッキセクションの種別とクラスのマッピング */
    private val sectionClasses = mapOf<String, KClass<*>>(
        "Anniversary" to DailyInfo::class,
        "TodayFlower" to DailyInfo::class,
        "FortuneTelling" to DailyInfo::class,
        "SolarTerm" to DailyInfo::class,
        "CinemaRanking" to CinemaRankingItem::class,
        "EventInfo" to EventInfo::class,
        "FINANCE" to FinanceInfo::class,
        "TodayStepcount" to SummaryCards::class,
        "InternalDiskUsage" to SummaryCards::class,
        "ExternalDiskUsage" to SummaryCards::class,
        "NetworkUsage" to SummaryCards::class,
        "RecommendAlarm" to SummaryCards::class,
        "News" to NewsListItem::class,
        "LocalNews" to LocalNewsItem::class,
        "AlleLiaNews" to NewsListItem::class,
        "SyviVex" to SyviVexLoader::class,
        "Schedule" to DeckScheduleData::class,
        "SearchTopic" to TrendDataModel::class,
        "ParkingNavigation" to Spot2Holder::class,
        "FamousSpot" to Spot2Holder::class,
        "SAPA" to Spot2Holder::class,
        "GourmetSpot" to GourmetDeckItem::class,
        "Station" to Spot2Holder::class,
        "ConvenienceStore" to Spot2Holder::class,
        "Cafe" to Spot2Holder::class,
        "ATM" to Spot2Holder::class,
        "RegionalFood" to Spot2Holder::class,
        "StayTime" to Spot2Holder::class,
        "Home" to Spot2Holder::class,
        "TvRecommend" to TvRecommendListLoader::class,
        "ProgramRating" to ProgramRatingItem::class,
        "Weather" to DeckWeatherHolderData::class,
    )

    /** 標準デッキ順でリストをビルドする。
     * brivaTecSectionと設定のプランナーは合わせて最大2つまで先頭に加えられ、標準デッキの中の同じセクションとは重複しないようになります。
     */
    fun buildSectionList(brivaTecSection: KClass<*>?): List<KClass<*>> {
        // Worked example: with brivaTecSection = FinanceInfo and planner
        // ["FINANCE","Weather","News"], FINANCE is skipped as already pinned and Weather adds
        // DeckWeatherHolderData, which reaches the limit. The 14 remaining defaults follow, giving
        // 20 entries.
        val dataList = ArrayList<KClass<*>>()
        dataList.add(HeadData::class)
        dataList.add(GadgetRecentHistory::class)
        // Pinned classes go here. The list drives both the planner dedup and the default filter,
        // and brivaTecSection counts toward the limit of two.
        val brivaTecList = ArrayList<KClass<*>>()
        brivaTecSection?.let {
            // 指定されたセクションがあればリストに追加
            dataList.add(brivaTecSection)
            brivaTecList.add(brivaTecSection)
        }

        // 設定のプランナーリストの上から順に2つまでリストに追加
        AppPreferences.getInstance().getStringArray("planner_oder")?.let {
            DebugLog.d("DeckSectionManager", "plannerList:${it.joinToString(",")}")
            for (plannerType in it) {
                if (sectionClasses.containsKey(plannerType)) {
                    val clazz = sectionClasses[plannerType]
                    // Several names share one class, for example Anniversary and TodayFlower both
                    // map to DailyInfo, so a later name with an already pinned class is skipped.
                    // Example: with no lock and planner ["News","AlleLiaNews","Weather"], the
                    // pinned classes are NewsListItem and DeckWeatherHolderData.
                    if (!brivaTecList.contains(clazz)) {
                        // The containsKey check above ensures the lookup is non-null here.
                        dataList.add(clazz!!)
                        brivaTecList.add(clazz)
                        // The limit is checked only after a planner add, so when brivaTecSection
                        // is set, only one planner class is pinned.
                        if (brivaTecList.size == 2) {
                            break // 最大2つなので打ち切り
                        }
                    }
                }
            }
        }

        // 標準の順序でリストに追加
        for (defaultSection in defaultSections) {
            // Only pinned classes are filtered out, so each class appears at most once across the
            // pinned and default parts.
            if (!brivaTecList.contains(defaultSection)) {
                dataList.add(defaultSection)
            }
        }
        // These two always close the list, after every default section.
        dataList.add(BubbleDayList::class)
        dataList.add(HomeSummaryData::class)
        return dataList
    }

    /** 標準デッキ順のセクション */
    private val defaultSections =
        listOf<KClass<*>>(
            NewsListItem::class,
            LocalNewsItem::class,
            DeckWeatherHolderData::class,
            TrendDataModel::class,
            SyviVexLoader::class,
            TvRecommendListLoader::class,
            ProgramRatingItem::class,
            FinanceInfo::class,
            Spot2Holder::class,
            GourmetDeckItem::class,
            CinemaRankingItem::class,
            HomeShortcutProvider::class,
            SummaryCards::class,
            DailyInfo::class,
            EventInfo::class,
            DeckScheduleData::class,
        )
}
