/*
 * Builds, once when the loader is constructed, the list of rail delay rows to show for the user's
 * active routes. The list is built only when consent is fully agreed for the planner class name
 * and at least one active route exists; otherwise it stays empty. Delays are reduced to the newest
 * entry per line name and kept only when an active route contains that line. Each kept delay gets
 * a URL built from its route's first boarding station and last exit station. A single
 * EmptyDelayItem is added when nothing matches.
 */
package app.syvivex

import android.content.Context
import android.text.TextUtils
import app.list.ListItem
import app.consent.ConsentPreferenceManager
import jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner
import jp.co.welrirel.android.environment.db.data.SyviVexData
import app.db.SyviVexDao
import app.db.RailRouteDao

/**
 * 路線遅延情報のデータローダー。
 * 設定済み路線に紐づく遅延情報を取得する。
 */
class SyviVexLoader(context: Context) : ListItem(context) {

    /**
     * 路線名、状態、理由、遷移URLを保持する表示用データ。
     */
    open class DelayItem(
        val lineName: String,
        val situation: String?,
        val cause: String?,
        val url: String?
    )

    /** データがない場合に表示する空項目。 */
    class EmptyDelayItem : DelayItem("", null, null, null)

    /** 表示対象となる遅延情報の一覧。 */
    val delayItems: List<DelayItem> = if (hasDelayData()) {
        buildDelayItems()
    } else {
        arrayListOf()
    }

    /**
     * Only true when the consent or route check failed, because buildDelayItems always returns at
     * least one item.
     */
    override fun isEmpty(): Boolean = delayItems.isEmpty()

    private fun buildDelayItems(): List<DelayItem> {
        val routes = RailRouteDao.getActiveRoutes(context)
        val delays = SyviVexDao.getAllRailDelays(context)
        val items = arrayListOf<DelayItem>()

        // A null delay list or non-SyviVexData entries produce no rows, which leads to the
        // EmptyDelayItem placeholder.
        delays?.filterIsInstance<SyviVexData>()?.let { publishedDelays ->
            val latestDelays = LinkedHashMap<String, SyviVexData>()
            publishedDelays.forEach { delay ->
                val existing = latestDelays[delay.lineName]
                // Strict comparison keeps the first-seen entry on equal publish times; replacing a
                // key keeps its original insertion position in the LinkedHashMap.
                if (existing == null || existing.publishTime < delay.publishTime) {
                    latestDelays[delay.lineName] = delay
                }
            }

            for (delay in latestDelays.values) {
                var url: String? = null
                // The first active route whose sections include the delay's line supplies the URL;
                // later routes are not checked.
                for (route in routes) {
                    if (route.lineSections.any { it.rescueCode == delay.lineId }) {
                        // The URL spans the whole route, from the first section's boarding station
                        // to the last section's exit station.
                        url = "https://sp.ekitan.com/bridge/bridge2.php?" +
                            SyviVexPlanner.buildRouteUrl(
                                route.lineSections[0].rideStationCode,
                                route.lineSections.last().getOffStationCode
                            )
                        break
                    }
                }

                // Delays on lines outside every active route are skipped.
                if (url == null) {
                    continue
                }

                // For example, a delay in either of the two named categories shows its situation
                // text. Any other category shows the category even when a situation is present,
                // and an empty situation also falls back to the category.
                val status = if (!TextUtils.isEmpty(delay.situation)) {
                    when {
                        TextUtils.equals(delay.category, "運転状況") ||
                        TextUtils.equals(delay.category, "運転再開") -> delay.situation
                        else -> delay.category
                    }
                } else {
                    delay.category
                }
                items.add(DelayItem(delay.lineName, status, delay.cause, url))
            }
        }

        if (items.isEmpty()) {
            items.add(EmptyDelayItem())
        }

        return items
    }

    /**
     * Active routes are read here and read again in buildDelayItems.
     */
    private fun hasDelayData(): Boolean {
        val consentManager = ConsentPreferenceManager.getInstance(context)
        return consentManager.isFullyAgreedFor(SyviVexPlanner::class.java.name) &&
            RailRouteDao.getActiveRoutes(context).isNotEmpty()
    }
}
