/*
 * Lets a debugger force one of three fixed solar terms, or clear the forced one, through a dialog
 * with a radio group and a status text. The status text is built once, when the dialog is created,
 * from the debug term if one is set and otherwise from the current term. セット writes the chosen
 * term to both SolarTermTable and SeasonalCalendar. クリア clears the debug term and the calendar
 * cache, so the two stores always change together.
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
import app.seasons.SeasonalCalendar
import jp.co.welrirel.android.environment.R
import jp.co.welrirel.android.environment.db.contact.SolarTermTable

/**
 * 二十四節気をデバッグ用に設定するためのダイアログ
 */
class SolarTermDebugDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity
        // The dialog needs an attached activity for its inflater and builder; without one,
        // creation fails with IllegalStateException.
        if (activity != null) {
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_debug_solar_term, null)

            // テキストの設定
            val text = dialogView.findViewById<TextView>(R.id.dialog_debug_solar_term_text)
            // The text reflects the state only at creation and is not refreshed by セット or クリア;
            // reopening the dialog shows the new state.
            text.text = buildDebugInfo()

            // アラートダイアログを作成
            val ad = AlertDialog.Builder(activity)
                .setTitle("二十四節気デバッグ")
                .setPositiveButton("セット") { dialog, which ->
                    onSetClicked(dialogView, dialog, which)
                }.setNegativeButton("クリア") { dialog, which ->
                    onClearClicked(dialog, which)
                }
                .setView(dialogView)
                .create()
            return ad
        }
        throw IllegalStateException("Activity cannot be null")
    }

    /**
     * デバッグ情報の文字列を作成する
     *
     * @return
     */
    private fun buildDebugInfo(): String {

        var isEffective = "無効"

        val debugSolarTerm = SolarTermTable.getDebugSolarTerm()
        var hasSolarTerm = ""
        // A debug term takes precedence: it marks the setting 有効 and is reported as today's term.
        // Otherwise the real current term, or the "not a solar term" message, is shown with 無効.
        if (debugSolarTerm != null) {
            // デバッグ設定が有効
            hasSolarTerm = "本日は \"${debugSolarTerm.name}\" です。"
            isEffective = "有効"
        } else {
            val currentSolarTerm = SolarTermTable.getCurrentSolarTerm()
            if (currentSolarTerm != null) {
                hasSolarTerm = "本日は \"${currentSolarTerm.name}\" です。"
            } else {
                hasSolarTerm = "本日は二十四節気ではありません。"
            }
        }

        val currentSolarTerm = SolarTermTable.getCurrentSolarTerm()
        return """
            デバッグ設定値：$isEffective
            
            $hasSolarTerm
            """.trimIndent()
    }

    private fun applySolarTerm(id: Int) {
        var easyRead: String? = null
        var solarTermName: String? = null
        // Only the three radio ids set a term; any other id, such as -1 when no button is checked,
        // leaves both values null and passes them on as null.
        when (id) {
            R.id.dialog_debug_solar_term_radio_1 -> {
                solarTermName = "立春"
                easyRead = "りっしゅん"
            }

            R.id.dialog_debug_solar_term_radio_2 -> {
                solarTermName = "夏土用"
                easyRead = "なつどよう"
            }

            R.id.dialog_debug_solar_term_radio_3 -> {
                solarTermName = "八十八夜"
                easyRead = "はちじゅうはちや"
            }
        }
        SolarTermTable.setDebugSolarTerm(solarTermName, easyRead)
        // The calendar receives the same pair as the debug table, so the two stay consistent.
        SeasonalCalendar.setCurrent(solarTermName, easyRead)
    }

    /**
     * ダイアログのセットボタン押下処理
     *
     * @param dialogView
     * @param dialog
     * @param which
     */
    private fun onSetClicked(dialogView: View, dialog: DialogInterface, which: Int) {
        // 選択したラジオボタンに対応する節気を設定する
        val group = dialogView.findViewById<RadioGroup>(R.id.dialog_debug_solar_term_radio_group)
        // checkedRadioButtonId is -1 if the user pressed セット without choosing a button.
        val checkedId = group.checkedRadioButtonId
        applySolarTerm(checkedId)
    }

    /**
     * ダイアログのクリアボタン押下時処理
     *
     * @param dialog
     * @param which
     */
    private fun onClearClicked(dialog: DialogInterface, which: Int) {
        // Clearing both the debug term and the calendar cache mirrors the two writes made in
        // applySolarTerm.
        SolarTermTable.clearDebugSolarTerm()
        SeasonalCalendar.clearCache()
    }
}
