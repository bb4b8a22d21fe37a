/*
 * Shows a selection dialog for registering generated visit history before and after a handover.
 * The 前 button runs the manager's before build and starts the upload. The 後 button runs only the
 * after build. Both then call showResultDialog, which lists the returned counts and dismisses the
 * selection dialog kept in the dialog field. The manager is created with this object, so landmarks
 * load once per instance.
 */
package app.visit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class VisitHistoryDialog(private val context: Context) {
    private val manager: VisitHistoryManager = VisitHistoryManager(context)
    /**
     * Set in show() so that showResultDialog can dismiss the selection dialog later.
     */
    private var dialog: Dialog? = null

    // Shows the registered visit counts and closes the selection dialog.
    private fun showResultDialog(visitEntries: Map<*, *>, message: String, fileName: String) {
        val dlg = AlertDialog.Builder(context)
        dlg.setTitle("訪問履歴登録完了")
        val touka = LinearLayout(context)
        touka.setPadding(60, 60, 60, 60)
        touka.orientation = LinearLayout.VERTICAL
        TextView(context).apply {
            text = message
            touka.addView(this)
        }
        TextView(context).apply {
            val stringBuilder = StringBuffer()
            // Each entry becomes one line with the landmark name and its count, e.g. a landmark
            // counted twice ends in ": 2回". Keys must be Landmark and values Number, or the casts
            // throw.
            for ((key, value) in visitEntries) {
                stringBuilder.append("　・").append((key as Landmark).name).append(": ").append((value as Number).toInt()).append("回").append("\n")
            }
            text = stringBuilder.toString()
            setPadding(0, 60, 0,0)
            touka.addView(this)
        }
        TextView(context).apply {
            text = "訪問履歴情報は内部ストレージの\"$fileName\"に保存されました。"
            setPadding(0, 60, 0,0)
            touka.addView(this)
        }
        dlg.setView(touka)
        dlg.setPositiveButton("OK", null)
        dlg.create().show()
        // This dialog is dismissed only after the result dialog is shown. If show was never
        // called, dialog is null and nothing is dismissed.
        dialog?.dismiss()
    }

    /**
     * The result dialog appears at once, while the server fetch started here runs five minutes
     * later.
     */
    private fun onPreviousClicked(obj: VisitHistoryDialog, view: View) {
        val majorVisits = obj.manager.buildBeforeData()
        obj.manager.startUploadAndSync()
        obj.showResultDialog(majorVisits, "訪問履歴を登録しました。\nサーバー側処理完了まで"+"5分ほどお待ちください。","/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_before_data.csv")
    }

    /**
     * Starts no upload or fetch. The map is empty when no before file exists.
     */
    private fun onNextClicked(obj: VisitHistoryDialog, view: View) {
        obj.showResultDialog(obj.manager.buildAfterData(),"訪問履歴を登録しました。\nCOCORO IDの接続先を商用に切り替え、引き継ぎ処理を行ってください。","/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_after_data.csv")
    }

    fun show() {
        // With no landmarks loaded there is nothing to generate, so no dialog opens.
        if (!manager.hasLandmarks()) return
        val dlg = AlertDialog.Builder(context)
        dlg.setTitle(2131886418)
        val touka = LinearLayout(context)
        touka.setPadding(60, 60, 60, 60)
        touka.orientation = LinearLayout.VERTICAL
        TextView(context).apply {
            text = "【注意】この機能を実行すると端末の位置情報履歴がクリアされます。"
            setTextColor(Color.RED)
            touka.addView(this)
        }
        TextView(context).apply {
            text = "引き継ぎ前の訪問履歴を登録します。"
            setPadding(0, 60, 0,0)
            touka.addView(this)
            val previousButton = Button(context)
            previousButton.text = "前"
            previousButton.setOnClickListener { onPreviousClicked(this@VisitHistoryDialog, it) }
            touka.addView(previousButton)
        }
        TextView(context).apply {
            setPadding(0, 60, 0,0)
            text = "引き継ぎ後の訪問履歴を登録します。"
            touka.addView(this)
            // The enabled state is read only while the dialog is built, so it changes only when
            // show() runs again.
            val nextButton = Button(context)
            nextButton.text = "後"
            // Only possible once the "before" data file exists
            nextButton.isEnabled = manager.hasBeforeData()
            nextButton.setOnClickListener { onNextClicked(this@VisitHistoryDialog, it) }
            touka.addView(nextButton)
        }
        dlg.setView(touka)
        dlg.setNeutralButton("キャンセル", null)
        dialog = dlg.create()
        dialog?.show()
    }
}
