/*
 * Debug option that flips ServerMode between commercial and verification, then shows a toast with
 * the mode label read back after the flip.
 */
package app.debug

import android.content.Context
import app.server.ServerMode

internal class ElementToggleSetting : ServerOption() {

    override fun getTitle(): String {
        return "MyElement"
    }

    override fun getMode(): String {
        return if (ServerMode.isCommercial()) "商用" else "検証用"
    }

    override fun toggle(context: Context) {
        ServerMode.setCommercial(!ServerMode.isCommercial())
        val title = getTitle()
        showServerChangedToast(context, title, getMode())
    }
}
