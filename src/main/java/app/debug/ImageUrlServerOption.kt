/*
 * Server option that flips ImageContents.useStaging and toasts the new target; the mode label
 * always follows that flag.
 */
package app.debug

import android.content.Context
import app.download3.ImageContents

internal class ImageUrlServerOption : ServerOption() {
    override fun getTitle(): String = "画像URL"
    override fun getMode(): String = if (ImageContents.useStaging) "検証用" else "商用"

    override fun toggle(context: Context) {
        ImageContents.useStaging = !ImageContents.useStaging
        showServerChangedToast(context, getTitle(), getMode())
    }
}
