/*
 * Debug dialog that shows when permissions were recorded as missing and lets a day count be forced
 * while it is open. The real state comes from the default SharedPreferences, while the forced
 * count lives in AppPreferences under PermissionLostDays. The value read at open is captured in
 * the dismiss listener's closure and written back by saveLostDays. Set stores the chosen count and
 * raises the store's speech priority to HIGH. The Set listener is attached after show(), so a tap
 * keeps the dialog open.
 */
package app.debug2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.format.FormatUtils
import app.model.SpeechPriority
import java.text.SimpleDateFormat
import java.util.Locale
import settings.AppPreferences

class PermissionLostDaysPlanner(context: Context) : DebugItem(context) {

  /**
   * Day counts offered by the spinner; the selected Int is stored unchanged.
   */
  private val dayOptions = arrayOf(1, 3, 7, 14, 30, 60, 90)
  /**
   * Assigned in showDialog before the Set listener exists, which the !! in onSaveClicked relies
   * on.
   */
  private var daysSpinner: Spinner? = null

  override fun getTitle() = "\uD83D\uDC51\u6A29\u9650\u4E0D\u8DB3\u65E5\u6570"

  override fun getKey() = "PermissionRequestSpeak"

  override fun showDialog() {
    val prefs = AppPreferences.getInstance()
    // Captured before any Set press so dismissal can write back exactly this value; -1 is the
    // default passed in.
    val lostDays = prefs.getIntOrDefault("PermissionLostDays", -1)

    val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val bottomText: String
    if (defaultPreferences.contains("preference_permission_lost_day")) {
      val lost_day = defaultPreferences.getLong("preference_permission_lost_day", -1)
      val lost_day_text = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(lost_day)
      val diffDay =
        FormatUtils.dateDiff(lost_day, java.lang.System.currentTimeMillis())[2]
      // The count shown is element 2 of the FormatUtils.dateDiff result minus one. If that element
      // is 5, the line reads 4日.
      bottomText = "$lost_day_text\n権限不足日数: ${(diffDay - 1)}日"
    } else {
      bottomText = "なし"
    }
    val description = TextView(context)
    description.setText("[現在の状態]\n権限不足になった日: $bottomText")
    description.setPadding(20, 10, 20, 40)

    val descriptionDebug = TextView(context)
    descriptionDebug.setText("[デバッグ設定]")
    descriptionDebug.setPadding(20, 10, 20, 0)

    // Spinner（プルダウン）を作成
    val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, dayOptions)
    daysSpinner = Spinner(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
    }
    daysSpinner?.adapter = adapter
    daysSpinner?.setPadding(20, 0, 20, 10)
    // 注意文を作成
    val note = TextView(context)
    note.setText("※このダイアログを開いている間だけ有効です\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい")
    note.setPadding(20, 10, 20, 10)

    // レイアウト構築
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.addView(description)
    layout.addView(descriptionDebug)
    layout.addView(daysSpinner)
    layout.addView(note)
    layout.setPadding(20, 20, 20, 20)

    // ダイアログ表示
    val dialog: AlertDialog = AlertDialog.Builder(context)
      .setTitle("権限不足日数デバッグ")
      .setView(layout)
      .setPositiveButton("セット", null)
      .setNegativeButton("閉じる", null)
      .setOnDismissListener { dialogInterface ->
        saveLostDays(prefs, lostDays, dialogInterface)
      }
      .create()
    dialog.show()

    // セットボタンの動作
    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    button.setOnClickListener { onSaveClicked(this, prefs, it) }
  }

  // ダイアログを閉じたら開く前の日数に戻す
  private fun saveLostDays(
    appPref: AppPreferences,
    defaultLostDays: Int,
    dialogInterface: DialogInterface
  ) {
    appPref.putInt("PermissionLostDays", defaultLostDays)
  }

  private fun onSaveClicked(
    permissionLostDaysPlanner: PermissionLostDaysPlanner,
    appPref: AppPreferences,
    view: View
  ) {
    val selectedDay = permissionLostDaysPlanner.daysSpinner!!.selectedItem as Int
    appPref.putInt("PermissionLostDays", selectedDay)
    // saveLostDays writes only PermissionLostDays, so this priority change is not reset when the
    // dialog closes.
    permissionLostDaysPlanner.store.setPriority(SpeechPriority.HIGH)

    // Toastメッセージ表示
    val mes = """
     権限不足日数を${selectedDay}日に設定しました
     このダイアログを開いている時だけ有効です
     """.trimIndent()
    Toast.makeText(
      permissionLostDaysPlanner.context,
      mes,
      Toast.LENGTH_SHORT
    ).show()
  }
}
