/*
 * Debug option that inverts GourmetDownloader.useTestServer on each toggle and reports the new
 * state: 検証用 when the flag is on, otherwise 商用.
 */
package app.debug

import android.content.Context
import app.download3.GourmetDownloader

class GourmetInfoDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        GourmetDownloader.useTestServer = !GourmetDownloader.useTestServer
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "グルメ情報"
    }

    override fun getMode(): String {
        return if (GourmetDownloader.useTestServer) "検証用" else "商用"
    }
}
