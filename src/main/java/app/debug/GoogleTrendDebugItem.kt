package app.debug

import android.content.Context
import app.download3.GoogleTrendDownload

class GoogleTrendDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        // Flips the test-server flag first, so the toast below shows the mode that is now in
        // effect.
        GoogleTrendDownload.isUseTestServer = !GoogleTrendDownload.isUseTestServer
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "Googleトレンド"
    }

    override fun getMode(): String {
        return if (GoogleTrendDownload.isUseTestServer) "検証用" else "商用"
    }
}
