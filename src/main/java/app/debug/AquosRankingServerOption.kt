/*
 * Server option that flips FeedConfig's production flag and shows a toast with the new target; the
 * mode label always follows that flag.
 */
package app.debug

import android.content.Context
import epg.schedule.FeedConfig

internal class AquosRankingServerOption : ServerOption() {
    override fun getTitle(): String = "AQUOS視聴ランキング"
    override fun getMode(): String = if (FeedConfig.isProduction()) "商用" else "検証用"

    override fun toggle(context: Context) {
        FeedConfig.setProduction(!FeedConfig.isProduction())
        showServerChangedToast(context, getTitle(), getMode())
    }
}
