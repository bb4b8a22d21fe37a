/*
 * Base for debug server switches. Subclasses give a title, a mode label and a toggle; describe
 * joins title and mode for menu rows.
 */
package app.debug

import android.content.Context
import android.widget.Toast

abstract class ServerOption {
    abstract fun getTitle(): String
    abstract fun getMode(): String
    abstract fun toggle(context: Context)

    open fun describe(): String = getTitle() + ": " + getMode()

    fun showServerChangedToast(context: Context, contents: String, target: String) {
        Toast.makeText(context, contents + "取得先を \"" + target + "\" サーバにしました", Toast.LENGTH_SHORT).show()
    }
}
