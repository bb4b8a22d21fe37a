/*
 * Server option that flips CinemaContents.debugMode and toasts the new target; the mode label
 * always follows that flag.
 */
package app.debug

import android.content.Context
import app.download3.CinemaContents

internal class MovieInfoServerOption : ServerOption() {
    override fun getTitle(): String = "映画情報"
    override fun getMode(): String = if (CinemaContents.debugMode) "検証用" else "商用"

    override fun toggle(context: Context) {
        CinemaContents.debugMode = !CinemaContents.debugMode
        showServerChangedToast(context, getTitle(), getMode())
    }
}
