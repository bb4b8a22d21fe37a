/*
 * Shows a confirmation alert with a title, a message and one OK button; newInstance only
 * constructs the fragment and passes no arguments.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.co.welrirel.android.emopar.R

class ConfirmDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): ConfirmDialogFragment = ConfirmDialogFragment()
    }

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.dig_action_confirm_title)
        .setMessage(R.string.dig_action_confirm_message)
        .setPositiveButton(android.R.string.ok, ::onOkClick)
        .create()

    /**
     * Does nothing; tapping OK still dismisses the dialog, as AlertDialog buttons do by default.
     */
    private fun onOkClick(dialogInterface: DialogInterface, i: Int) = Unit

}
