/*
 * Builds a two-choice radio dialog for a preference and saves the choice only when OK is pressed.
 * The current value is read from the default SharedPreferences under the preference key. A stored
 * "1" checks the second option, and anything else, including a missing value, checks the first. On
 * OK the checked radio button is turned back into "0" or "1" and passed to
 * VoiceActionTriggerDialogPreference.saveChoice, so the stored strings match what onCreateDialog
 * reads. Closing the dialog without OK stores nothing.
 */
package jp.co.welrirel.android.emopar.preference

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceManager
import app.device.MaterialDialogs
import jp.co.welrirel.android.emopar.R

/**
 * Dialog for selecting voice action trigger mode.
 */
class VoiceActionTriggerDialogFragment : PreferenceDialogFragmentCompat() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val context = requireActivity()
        // The dialog title must be a String, or this cast throws.
        val titleInt = preference.dialogTitle as String

        val builder = MaterialDialogs.createDialogBuilderWithTitle(context, titleInt)

        // Create a wrapping LinearLayout
        val wholeLayout = RadioGroup(builder.getContext())
        wholeLayout.setOrientation(LinearLayout.VERTICAL)
        wholeLayout.setGravity(Gravity.START)
        // These padding values are raw pixels, not dp.
        wholeLayout.setPadding(50, 60, 50, 30)
        wholeLayout.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val firstRadioButton = RadioButton(wholeLayout.getContext())

        firstRadioButton.setText(R.string.setting_voice_action_trigger_option1)
        firstRadioButton.setPadding(30, 0, 0, 0)
        firstRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The framework ids button1 and button2 serve as the radio ids, and both check() and
        // getSelectedValue switch on them.
        firstRadioButton.setId(android.R.id.button1)
        wholeLayout.addView(firstRadioButton, layoutParams)

        // The description TextViews are plain children of the RadioGroup; only the RadioButtons
        // take part in the single choice.
        val description1 = TextView(wholeLayout.getContext())
        description1.setText(R.string.setting_voice_action_trigger_summary1)
        description1.setPadding(120, 0, 80, 50)

        wholeLayout.addView(description1, layoutParams)

        val secondRadioButton = RadioButton(wholeLayout.getContext())

        secondRadioButton.setText(R.string.setting_voice_action_trigger_option2)
        secondRadioButton.setPadding(30, 0, 0, 0)
        secondRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        secondRadioButton.setId(android.R.id.button2)
        wholeLayout.addView(secondRadioButton, layoutParams)

        val description2 = TextView(wholeLayout.getContext())
        description2.setText(R.string.setting_voice_action_trigger_summary2)
        description2.setPadding(120, 0, 80, 50)

        wholeLayout.addView(description2, layoutParams)

        // Set selected item
        val selected = sharedPref.getString(preference.key, "0")
        // Example: a stored "1" checks the second option, while "0", an unknown string or no
        // stored value checks the first.
        when (selected) {
            "1" -> wholeLayout.check(android.R.id.button2)
            else -> wholeLayout.check(android.R.id.button1)
        }

        // The RadioGroup is wrapped in a ScrollView so the options and descriptions can scroll
        // when they don't fit.
        val scrollView = ScrollView(builder.getContext())
        scrollView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        scrollView.addView(wholeLayout)
        builder.setView(scrollView)

        // Only the positive button saves. There is no negative button, and onDialogClosed stays
        // empty because saving already happens here.
        builder.setPositiveButton(R.string.ok) { _, _ -> onPositiveClick(wholeLayout) }
        return builder.create()
    }

    private fun onPositiveClick(wholeLayout: RadioGroup) {
        val pref = this.preference
        // With any other preference type the choice is dropped.
        if (pref is VoiceActionTriggerDialogPreference) {
            pref.saveChoice(getSelectedValue(wholeLayout).toString())
        }
    }

    private fun getSelectedValue(wholeLayout: RadioGroup): Int {
        // When nothing is checked the id is -1, which falls to the else branch and saves 0, the
        // same as the first option.
        val selectedButtonId = wholeLayout.checkedRadioButtonId
        when (selectedButtonId) {
            android.R.id.button1 -> return 0
            android.R.id.button2 -> return 1
            else -> return 0
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {}

    companion object DialogCompanion {
        fun newInstance(key: String): VoiceActionTriggerDialogFragment {
            val dialog = VoiceActionTriggerDialogFragment()
            val args = Bundle()
            // "key" is the argument name PreferenceDialogFragmentCompat reads to look up its
            // preference.
            args.putString("key", key)
            dialog.setArguments(args)
            return dialog
        }
    }
}
