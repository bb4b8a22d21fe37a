/*
 * Dialog fragment that shows the moon phase reported by IconResolver and whether a debug override
 * is set, and lets the user set or clear that override. The text is built once, in onCreateDialog,
 * so it shows the state at the moment the dialog opens. The Set button reads the checked radio
 * button and passes its phase number to IconResolver.setDebugPhase. The Clear button calls
 * clearDebugPhase. Both buttons close the dialog, as AlertDialog buttons do by default.
 */
package app.debug

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import app.device.IconResolver
import jp.co.welrirel.android.emopar.R

class MoonPhaseDebugFragment : DialogFragment() {

    private
    /**
     * A debugPhase of zero or more counts as an active override and is shown as the phase number.
     * Otherwise the resolver's current phase is used. The name comes from phaseInfo's resource, or
     * from a numbered string when phaseInfo is null.
     */
    fun buildDebugText(): String {
        val iconResolver = IconResolver()
        var phasesById: Int = IconResolver.debugPhase()
        val phasesString: String
        if (phasesById >= 0) {
            phasesString = "有効"
        } else {
            phasesById = iconResolver.currentPhase()
            phasesString = "無効"
        }
        val phase = iconResolver.phaseInfo()
        val phaseName: String = if (phase != null) {
            context.getString(phase.nameResId())
        } else {
            context.getString(R.string.moon_phase_number, phasesById)
        }

        // The percentage is 100 * angle / 360, so 180 degrees shows 50.
        return """
                        デバッグ設定値：$phasesString
                        
                        只今の月相 $phasesById (0..27)
                        ${iconResolver.phaseAngle()} 度
                        ${100 * iconResolver.phaseAngle() / 360} %
                        本日は「$phaseName」です ${
                moonPhaseEmoji(
                    phasesById
                )
            }
                        """.trimIndent()
    }

    /**
     * Splits phase numbers 0..27 into eight groups, with 27 grouped together with 0 and 1. Any
     * number outside that range gives an empty string.
     */
    private fun moonPhaseEmoji(phase: Int): String {
        return when (phase) {
            0, 1, 27 -> "\uD83C\uDF11"
            2, 3, 4, 5 -> "\uD83C\uDF12"
            6, 7, 8 -> "\uD83C\uDF13"
            9, 10, 11, 12 -> "\uD83C\uDF14"
            13, 14, 15 -> "\uD83C\uDF15"
            16, 17, 18, 19 -> "\uD83C\uDF16"
            20, 21, 22 -> "\uD83C\uDF17"
            23, 24, 25, 26 -> "\uD83C\uDF18"
            else -> ""
        }
    }

    private fun onSetClick(view: View, dialog: DialogInterface?, which: Int) {
        val radioGroup = view.findViewById<RadioGroup>(R.id.moon_phase_debug)
        applyOffsetSelection(radioGroup.checkedRadioButtonId)
    }

    /**
     * The five radio buttons map to 7, 14, 21, 0 and 3. When no button is checked,
     * checkedRadioButtonId is -1, and that case and any other id send -1 unchanged.
     */
    private fun applyOffsetSelection(radioButtonId: Int) {
        val offset: Int
        offset = when (radioButtonId) {
            R.id.radioMoonPhaseDebug1 -> +7
            R.id.radioMoonPhaseDebug2 -> +14
            R.id.radioMoonPhaseDebug3 -> +21
            R.id.radioMoonPhaseDebug4 -> 0
            R.id.radioMoonPhaseDebug5 -> +3
            else -> -1
        }
        IconResolver.setDebugPhase(offset)
    }

    private
    fun onClearClick(dialog: DialogInterface?, which: Int) {
        IconResolver.clearDebugPhase()
    }

    override
    fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // activity?.let yields null when the fragment has no activity, and checkNotNull then
        // throws IllegalStateException with the given message. The inflated view is captured by
        // the Set handler so it can read its radio group.
        val dialog = activity?.let {

            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.moon_phase_debug, null)
            val text: TextView = view.findViewById(R.id.moon_phase_text)

            text.text = buildDebugText()

            val builder = AlertDialog.Builder(it)
                .setTitle("月相デバッグ")
                .setPositiveButton("セット") { dialog, which -> onSetClick(view, dialog, which) }
                .setNegativeButton("クリア") { dialog, which -> onClearClick(dialog, which) }
                .setView(view)
            builder.create()
        }
        return checkNotNull(dialog) { "Activity cannot be null" }
    }
}
