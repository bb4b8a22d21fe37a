/*
 * Server option that flips GourmetLocalDownload.debugMode and shows a toast naming the new target;
 * the mode label always follows that flag.
 */
package app.debug

import android.content.Context
import app.download3.GourmetLocalDownload

internal class LocalInfoServerOption : ServerOption() {
    override fun getTitle(): String = "ローカルグルメ情報"
    override fun getMode(): String = if (GourmetLocalDownload.debugMode) "検証用" else "商用"

    override fun toggle(context: Context) {
        GourmetLocalDownload.debugMode = !GourmetLocalDownload.debugMode
        showServerChangedToast(context, getTitle(), getMode())
    }
}
