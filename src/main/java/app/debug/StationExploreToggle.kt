/*
 * Debug switch that moves station search and route search between staging and production together.
 * getMode reads only the station flag.
 */
package app.debug

import android.content.Context
import app.download3.SearchRouteDownload
import app.download3.SearchStationDownload

internal class StationExploreToggle : ServerOption() {
    override fun getTitle(): String = "駅探"

    override fun getMode(): String = if (SearchStationDownload.isStaging) "検証用" else "商用"

    override fun toggle(context: Context) {
        // The new value comes from SearchStationDownload alone and is written to both classes, so
        // the two flags end up equal even if they differed before.
        val mode: Boolean = !SearchStationDownload.isStaging
        SearchStationDownload.isStaging = mode
        SearchRouteDownload.isStaging = mode
        showServerChangedToast(context, getTitle(), getMode())
    }
}
