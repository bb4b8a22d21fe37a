/*
 * Debug option that inverts Spot2TextDownload.useTestServer on each toggle and reports the new
 * state: 検証用 when the flag is on, otherwise 商用.
 */
package app.debug

import android.content.Context
import app.download3.Spot2TextDownload

class SpotInfoDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        Spot2TextDownload.useTestServer = !Spot2TextDownload.useTestServer
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "スポット情報"
    }

    override fun getMode(): String {
        return if (Spot2TextDownload.useTestServer) "検証用" else "商用"
    }
}
