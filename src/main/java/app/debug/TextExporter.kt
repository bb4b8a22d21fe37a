/*
 * Exports debug gadget texts to a user-chosen text file in two steps. The button from
 * createExportButton joins the texts of the first N fields into mText and launches
 * ACTION_CREATE_DOCUMENT with request code 1. The host activity must forward that result to
 * onFileCreated, which writes mText to the returned URI and reports the outcome in a toast. mText
 * is lateinit, so onFileCreated must run only after an export click has set it.
 */
package app.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import gadget.DebugGadget
import jp.co.welrirel.android.emopar.R
import settings.AppPreferences
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter

class TextExporter(activity: Activity) {
    private val mActivity: Activity = activity
    private val mContext: Context = activity
    private lateinit  var mText: String

    /**
     * The Kotlin literal "\\\\" is two backslash characters, so fields a and b become a, two
     * backslashes, b.
     */
    private fun joinItems(lst: List<AutoCompleteTextView>): String {
        return lst.joinToString("\\\\") { it.text }
    }

    /**
     * The number of texts for the stored layout type is read again on every access, so N follows
     * the current preference.
     */
    private val layoutTypeCount: Int
        get() = DebugGadget.getTexts(
            AppPreferences.getInstance().read("DebugGadgetLayoutType")
        ).size

    /**
     * A null URI becomes ExportException so onFileCreated can report it with its own message.
     * ContentResolver.openOutputStream itself can throw FileNotFoundException.
     */
    @Throws(ExportException::class, FileNotFoundException::class)
    private fun openOutputStream(uri: Uri?): OutputStream? {
        if (uri == null) {
            throw ExportException("URI is null")
        }
        return mContext.contentResolver.openOutputStream(uri)
    }

    private fun onExportClick(lst: List<AutoCompleteTextView>, v: View?) {

        val layoutTypeCount = this.layoutTypeCount

        // subList throws IndexOutOfBoundsException if N exceeds the number of fields passed in. A
        // newline ends the text.
        mText = joinItems(lst.subList(0, layoutTypeCount)) + "\n"

        // 「ストレージに保存」を利用してユーザーの許可を得る
        ActivityCompat.startActivityForResult(
            mActivity,
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "DebugSpeakText.txt"), 1, null
        )
    }

    private fun showToast(message: String) {
        val toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG)
        toast.show()
    }

    fun createExportButton(lst: List<AutoCompleteTextView>): Button {
        val button = Button(mContext, null, 0, R.style.cardSmall)
        button.text = "TEXT出力"
        button.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        button.setOnClickListener { v -> this.onExportClick(lst, v) }
        return button
    }

    /**
     * Only request code 1 with non-null data leads to a write. A cancelled picker, which returns
     * null data, or any other request code forwarded here shows the generic error toast.
     */
    fun onFileCreated(requestCode: Int, resultData: Intent?) {
        if (requestCode == 1 && resultData != null) {
            val uri = resultData.data
            try {
                // use closes the writer and its stream even when the write throws.
                OutputStreamWriter(openOutputStream(uri)).use { writer ->
                    writer.write(mText)
                }
                showToast("ストレージにTEXT出力しました")
           } catch (e: ExportException) {
                showToast("エラー: TEXT出力先のURIを取得できません: $e")
            } catch (e: FileNotFoundException) {
                showToast("エラー: TEXT出力先が取得できません: $e")
            } catch (e: IOException) {
                showToast("エラー: TEXT出力に失敗しました: $e")
            }

            return
        }
        showToast("エラー: TEXT出力できません")
    }

    companion object

    private class ExportException internal constructor(msg: String) : Exception(msg)
}
