/*
 * Debug option that flips GoogleTrendDownloadJob's test-server setting on each toggle and reports
 * the new state: 検証用 when the test server is on, otherwise 商用.
 */
package app.debug

import android.content.Context
import app.download3.GoogleTrendDownloadJob

class GoogleTrendDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        GoogleTrendDownloadJob.setUseTestServer(!GoogleTrendDownloadJob.isUseTestServer())
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "Googleトレンド"
    }

    override fun getMode(): String {
        return if (GoogleTrendDownloadJob.isUseTestServer()) "検証用" else "商用"
    }
}
