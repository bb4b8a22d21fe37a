/*
 * Debug switch for RailInfoDownloadTask.isStaging under the title レスキューナウ. True reads 検証用 and
 * false reads 商用, and toggle flips the flag and then toasts the new mode.
 */
package app.debug

import android.content.Context
import app.download3.RailInfoDownloadTask

internal class ServiceModeToggle : ServerOption() {
    override fun getTitle(): String = "レスキューナウ"

    override fun getMode(): String = if (RailInfoDownloadTask.isStaging) "検証用" else "商用"

    override fun toggle(context: Context) {
        RailInfoDownloadTask.isStaging = !RailInfoDownloadTask.isStaging
        showServerChangedToast(context, getTitle(), getMode())
    }
}
