/*
 * Shows a long toast for a message type. Types 1 and 2 each have their own string resource, and
 * every other type shares one.
 */
package app.home

import android.content.Context
import android.widget.Toast

class ToastHelper(private val context: Context) {
    fun showMessage(messageType: Int) {
        val messageResId = when (messageType) {
            1 -> 2131888010
            2 -> 2131888009
            else -> 2131888022
        }
        Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show()
    }
}
