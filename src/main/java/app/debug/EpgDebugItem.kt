/*
 * Flips ServerConfig's test-server flag on each toggle, then passes the title "EPG" and the mode
 * read after the flip (検証用 or 商用) to showServerChangedToast.
 */
package app.debug

import android.content.Context
import app.tv.ServerConfig

class EpgDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        ServerConfig.setUseTestServer(!ServerConfig.isUseTestServer())
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "EPG"
    }

    override fun getMode(): String {
        return if (ServerConfig.isUseTestServer()) "検証用" else "商用"
    }
}
