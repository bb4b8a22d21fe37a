/*
 * Debug screen for a device start time and two character-usage day counters, all read through
 * OperatingTimeStore. readItems returns three rows in a fixed order, and openItem maps a tapped
 * row index back to an editor. Row 0 opens a date picker that rewrites the start time through the
 * OperatingTime content URI and then broadcasts a list refresh. Rows 1 and 2 open a numeric dialog
 * that writes through the OperatingTimeStore setters. The row order in readItems and the index
 * checks in openItem and showDayCountEditor must stay in step.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import android.widget.Toast
import app.db.OperatingTimeStore
import jp.co.welrirel.android.environment.db.contact.OperatingTime
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OperatingTimeDBReader: DbReader {
    /**
     * ローカルストレージの端末起動時間を書き換えて、即座に UI に反映させる。
     */
    private fun replaceStartTime(pContext: Context, pTime: Long) {
        // The delete uses a null selection, so it removes every row at the URI before the single
        // new START_TIME row is inserted. A null or empty cursor skips the delete.
        val cursor = pContext.contentResolver.query(OperatingTime.URI, null, null, null, null)
        cursor?.run {
            // 既存のレコードがある時だけ削除する
            if (moveToFirst() && count > 0) {
                pContext.contentResolver.delete(OperatingTime.URI, null, null)
            }
            close()
        }
        //　端末起動時間
        ContentValues().apply {
            put("START_TIME", pTime)
        }.also {
            pContext.contentResolver.insert(OperatingTime.URI, it)
        }

        // Notifies observers of OperatingTime.URI so they pick up the new start time at once.
        pContext.contentResolver.notifyChange(OperatingTime.URI, null)
    }

    private fun showStartDatePicker(pContext: Context) {
        val calendar = Calendar.getInstance().apply {
            // getStartTime is in milliseconds. Dividing by 1000 for ofEpochSecond drops the
            // sub-second part, which does not matter when only the date is shown.
            time = Date.from(Instant.ofEpochSecond(OperatingTimeStore.getStartTime(pContext) / 1000))
        }

        DatePickerDialog(
            pContext,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                calendar.set(y, m, d, 0, 0, 0)
                // The calendar has just been set to 00:00:00 of the picked day. MONTH is
                // zero-based, so a picked March (2) is shown as 3.
                Toast.makeText(pContext, "端末起動時間を ${calendar.get(Calendar.YEAR)} 年 ${calendar.get(Calendar.MONTH) + 1} 月 ${calendar.get(Calendar.DAY_OF_MONTH)} 日 に設定しました", Toast.LENGTH_SHORT).show()
                replaceStartTime(pContext, calendar.timeInMillis)

                // Asks the debug list to re-read its rows so the changed start date appears.
                pContext.sendBroadcast(Intent("jp.co.welrirel.android.emopar.debug.intent.action.ACTION_UPDATE_DBREADER_LIST"))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun showDayCountEditor(pContext: Context, pIndex: Int) {
        val eText = EditText(pContext).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val curVal: Int
        val title: String
        // Only rows 1 and 2 have an editor. Any other index returns before a dialog is built.
        when (pIndex) {
            1 -> {
                curVal = OperatingTimeStore.getBeginnerCharaTotalDay(pContext)
                title = "初級キャラ使用日数"
            }
            2 -> {
                curVal = OperatingTimeStore.getNormalCharaTotalDay(pContext)
                title = "通常キャラ使用日数"
            }
            else -> return
        }

        eText.setText(curVal.toString())
        AlertDialog.Builder(pContext)
            .setTitle(title)
            .setView(eText)
            .setPositiveButton("変更") { _, _ ->
                if (!TextUtils.isEmpty(eText.text.toString())) {
                    // Empty input leaves the stored value unchanged. Text that overflows Int, such
                    // as "99999999999", makes toIntOrNull return null, so nothing is written.
                    when (pIndex) {
                        1 -> eText.text.toString().toIntOrNull()?.let { OperatingTimeStore.setBeginnerCharaTotalDay(pContext, it) }
                        2 -> eText.text.toString().toIntOrNull()?.let { OperatingTimeStore.setNormalCharaTotalDay(pContext, it) }
                    }
                }
            }
            .setNegativeButton("キャンセル") { _, _ ->
            }
            .show()
    }

    override fun readItems(pContext: Context?): List<String> {
        val ret = mutableListOf<String>()

        val startTime = OperatingTimeStore.getStartTime(pContext)
        val st = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        st.format(startTime)

        // Index 0 is this start-date row, 1 is the beginner count and 2 is the normal count,
        // matching openItem.
        ret.add("${st.format(startTime)}から${OperatingTimeStore.getTodayDayCount(pContext)}日目")
        ret.add("初級キャラ使用日数: ${OperatingTimeStore.getBeginnerCharaTotalDay(pContext)}日")
        ret.add("通常キャラ使用日数: ${OperatingTimeStore.getNormalCharaTotalDay(pContext)}日")
        return ret
    }

    override fun openItem(pContext: Context?, index: Int) {
        // Without a Context no dialog can be shown, so the tap is ignored.
        pContext ?: return

        if (index == 0) {
            showStartDatePicker(pContext)
        } else {
            showDayCountEditor(pContext, index)
        }
    }

    override fun getTitle() = "エモパー使用期間"
}
