package app.debug

import android.content.Context
import app.interests.EnvConfig

internal class OreparaSwitch : ServerOption() {
    override val title: String
        get() = "オレパ"

    override val mode: String
        get() = if (EnvConfig.production) "商用" else "検証用"

    /**
     * Flips the global production flag first, so the toast shows the new mode.
     */
    override fun toggle(context: Context) {
        EnvConfig.production = !EnvConfig.production
        showServerChangedToast(context, title, mode)
    }
}
