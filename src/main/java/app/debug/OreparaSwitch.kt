/*
 * Debug switch that reads and flips EnvConfig's production flag, labelling true 商用 and false 検証用,
 * then toasts the title with the new mode.
 */
package app.debug

import android.content.Context
import app.interests.EnvConfig

internal class OreparaSwitch : ServerOption() {
    override fun getTitle(): String = "オレパ"

    override fun getMode(): String = if (EnvConfig.getProduction()) "商用" else "検証用"

    override fun toggle(context: Context) {
        EnvConfig.setProduction(!EnvConfig.getProduction())
        showServerChangedToast(context, getTitle(), getMode())
    }
}
