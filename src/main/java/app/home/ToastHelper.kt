package app.home

import android.content.Context
import android.widget.Toast

class ToastHelper(private val context: Context) {
    fun showMessage(messageType: Int) {
        // Any type other than 1 or 2 falls back to the default message.
        val messageResId = when (messageType) {
            1 -> 2131888010
            2 -> 2131888009
            else -> 2131888022
        }
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(context, messageResId, 1).show()
    }
}
