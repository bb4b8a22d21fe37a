/*
 * Debug switch for ScrapingBlacklistDownload.useTestServer. Because the flag means test server,
 * true reads 検証用 and false reads 商用. Toggling flips it and toasts the new mode.
 */
package app.debug

import android.content.Context
import app.download3.ScrapingBlacklistDownload

internal class ScrapingBlacklistToggle : ServerOption() {
    override fun getTitle(): String = "ScrapingBlacklist"

    override fun getMode(): String = if (ScrapingBlacklistDownload.useTestServer) "検証用" else "商用"

    override fun toggle(context: Context) {
        ScrapingBlacklistDownload.useTestServer = !ScrapingBlacklistDownload.useTestServer
        showServerChangedToast(context, getTitle(), getMode())
    }
}
