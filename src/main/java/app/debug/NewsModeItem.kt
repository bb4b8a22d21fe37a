/*
 * A debug menu item that flips NewsDownload.useTestServer between the test and production news
 * servers, then shows a toast naming the new mode.
 */
package app.debug

import app.download3.NewsDownload
import android.content.Context

/**
 * ニュースサーバー切り替えアイテム
 */
internal class NewsModeItem : ServerOption() {

    override fun getTitle(): String {
        return "ニュース"
    }

    override fun toggle(context: Context) {
        NewsDownload.useTestServer = !NewsDownload.useTestServer
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getMode(): String {
        return (if (NewsDownload.useTestServer) "検証用" else "商用")
    }
}
