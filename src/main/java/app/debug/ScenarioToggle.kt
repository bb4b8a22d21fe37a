/*
 * Debug switch for Settings2's enabled flag, where true reads 商用 and false 検証用; toggling flips it
 * and toasts a custom prefix instead of the title.
 */
package app.debug

import android.content.Context
import app.download.Settings2

internal class ScenarioToggle : ServerOption() {
    override fun getTitle(): String = "シナリオ"

    override fun getMode(): String = if (Settings2.isEnabled()) "商用" else "検証用"

    override fun toggle(context: Context) {
        Settings2.setEnabled(!Settings2.isEnabled())
        showServerChangedToast(context, "シナリオ取得先を", getMode())
    }
}
