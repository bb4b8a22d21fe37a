/*
 * Debug dialogs that push interrupts into the service's sessionManager through
 * VellaNixDebug.sendInterrupt. showDialog lists three modes, and a tap passes the list position to
 * applyMode. Positions 0 and 1 send fixed interrupts with first code 1 or 2. Position 2 opens a
 * second dialog for a vehicle type and a precision, and its OK hands the checked radio id and the
 * typed value to saveSettings, which sends code 0 with both.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.db.VehicleTypeStore
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.service.EmoparService

class MovementSettingsDialog(private val context: Context, private val emopaService: EmoparService) {

    /**
     * The order of these labels must match the positions handled in applyMode. Tapping an item
     * does not dismiss the list; only its button, labelled cancel, does.
     */
    fun showDialog() {
        val modes = arrayOf(
            "指定歩数割り込み(STEP)",
            "静止割り込み(STOPTIME)",
            "乗り物割り込み(STATUS)"
        )
        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_list_item_activated_1,
            modes
        )
        val listView = ListView(context).apply {
            setAdapter(adapter)
        }
        val dialog = AlertDialog.Builder(context)
            .setView(listView)
            .setPositiveButton("キャンセル", null)
            .create()

        listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            applyMode(position)
        }
        dialog.show()
    }

    private fun showSettingsDialog(context: Context) {
        // A null stored type is shown as unknown; otherwise the value's string form is appended.
        val vehicleTypeStore = VehicleTypeStore.getVehicleType(context)
        val textView1 = TextView(context).apply {
            if (vehicleTypeStore == null) {
                text = "種別: 現在は乗り物不明"
            } else {
                text = "種別: 現在は" + vehicleTypeStore
            }
            textSize = 18f
        }

        val textView2 = TextView(context).apply {
            text = "精度: (0～100)"
            textSize = 18f
        }
        // The radio ids are sent as the mode value in saveSettings: WALK 1, RIDE 2, CAR 3, TRAIN
        // 4, STOP 0. check(1) selects WALK because the ids are set explicitly, and it ensures some
        // button is always checked.
        val radioGroup = RadioGroup(context)
        radioGroup.addView(createRadioButton(1, "WALK"))
        radioGroup.addView(createRadioButton(2, "RIDE"))
        radioGroup.addView(createRadioButton(3, "CAR"))
        radioGroup.addView(createRadioButton(4, "TRAIN"))
        radioGroup.addView(createRadioButton(0, "STOP"))
        radioGroup.check(1) // Default selection

        val editTextPriority = EditText(context)
        editTextPriority.inputType = InputType.TYPE_CLASS_NUMBER
        editTextPriority.setText("100")

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(textView1)
        layout.addView(radioGroup)
        layout.addView(textView2)
        layout.addView(editTextPriority)
        layout.setPadding(20, 20, 0, 20)

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.movement_type_select)
            .setView(layout)
            .setPositiveButton("OK") { dialogInterface: DialogInterface, i: Int ->
                this.saveSettings(
                    editTextPriority,
                    context,
                    radioGroup,
                    dialogInterface,
                    i,
                )
            }
            .create()
        dialog.show()
    }

    /**
     * Uses the class's context field, which is the same object applyMode passes to
     * showSettingsDialog.
     */
    private fun createRadioButton(id: Int, text: String): RadioButton {
        val radioButton = RadioButton(context)
        radioButton.id = id
        radioButton.text = text
        return radioButton
    }

    /**
     * Positions outside 0..2 do nothing.
     */
    private fun applyMode(mode: Int) {
        when (mode) {
            0 -> sendStepInterrupt()
            1 -> sendStopInterrupt()
            2 -> showSettingsDialog(context)
        }
    }

    private fun sendStepInterrupt() {
        VellaNixDebug.sendInterrupt(emopaService.sessionManager, 1, 0, 0)
        Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
    }

    private fun sendStopInterrupt() {
        val sessionManager = emopaService.sessionManager
        VellaNixDebug.sendInterrupt(sessionManager, 2, 0, 0)
        Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
    }

    private fun saveSettings(
        edit: EditText,
        context: Context,
        radioGroup: RadioGroup,
        dialog: DialogInterface,
        which: Int
    ) {
        // The number keyboard limits input to digits, but empty text or a value too large for Int
        // still throws NumberFormatException. In that case an error alert is shown and no
        // interrupt is sent.
        val precision = try {
            edit.text.toString().toInt()
        } catch (e: NumberFormatException) {
            val message: String = "数値を入力してください"
            AlertDialog.Builder(context)
                .setTitle("エラー")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
            return
        }
        // Clamps the precision to 0..100, so 250 is sent as 100 and 40 stays 40.
        var validPrecision = Math.max(precision, 0)
        validPrecision = Math.min(validPrecision, 100)

        // The checked id is one of the ids set in showSettingsDialog.
        val mode = radioGroup.checkedRadioButtonId
        val sessionManager = emopaService.sessionManager
        VellaNixDebug.sendInterrupt(sessionManager, 0, mode, validPrecision)

        Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
    }
}
