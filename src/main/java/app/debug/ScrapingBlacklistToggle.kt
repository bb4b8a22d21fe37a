package app.debug

import android.content.Context
import app.download3.ScrapingBlacklistDownload

internal class ScrapingBlacklistToggle : ServerOption() {
    override val title: String
        get() = "ScrapingBlacklist"

    override val mode: String
        get() = if (ScrapingBlacklistDownload.useTestServer) "検証用" else "商用"

    /**
     * useTestServer true shows "検証用". The mode is read after the flip, so the toast names the new
     * server.
     */
    override fun toggle(context: Context) {
        ScrapingBlacklistDownload.useTestServer = !ScrapingBlacklistDownload.useTestServer
        showServerChangedToast(context, title, mode)
    }
}
