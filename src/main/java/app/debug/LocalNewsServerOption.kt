/*
 * Server option that flips LocalNewsDownloadTask.debugMode and shows a toast naming the new
 * target; the mode label always follows that flag.
 */
package app.debug

import android.content.Context
import app.download3.LocalNewsDownloadTask

internal class LocalNewsServerOption : ServerOption() {
    override fun getTitle(): String = "ローカルニュース"
    override fun getMode(): String = if (LocalNewsDownloadTask.debugMode) "検証用" else "商用"

    override fun toggle(context: Context) {
        LocalNewsDownloadTask.debugMode = !LocalNewsDownloadTask.debugMode
        showServerChangedToast(context, getTitle(), getMode())
    }
}
