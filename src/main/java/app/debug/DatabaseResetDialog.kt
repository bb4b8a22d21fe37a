/*
 * Shows a confirmation alert that, on OK, deletes the rows behind the total-distance and
 * monthly-climb content URIs (no selection is passed) and then writes seven months of fixed sample
 * records ending at the current month. The two private lists are read by the same index, so the
 * i-th distance and the i-th climb multiplier belong to the same month. Cancel closes the alert
 * without touching any data.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.db.DistanceHistoryDb
import app.db.MonthlyClimbDao
import app.db.SpotVisitEntry
import app.util.DateUtils
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.contact.MonthlyClimb
import jp.co.welrirel.android.environment.db.contact.MostFarVisit
import java.util.Calendar

class DatabaseResetDialog {

    /**
     * Monthly distances, oldest month first; the size of this list sets how many months are
     * written, so amounts must have at least as many entries.
     */
    private val distances = listOf(
        DISTANCE_01,
        DISTANCE_02,
        DISTANCE_03,
        DISTANCE_04,
        DISTANCE_05,
        DISTANCE_06,
        DISTANCE_07
    )

    /**
     * Per-month multipliers that are scaled by 3776 on insert; a product of zero or less skips
     * that month's climb row.
     */
    private val amounts = listOf(
        CLIMB_01,
        CLIMB_02,
        CLIMB_03,
        CLIMB_04,
        CLIMB_05,
        CLIMB_06,
        CLIMB_07,
    )

    /**
     * Both deletes run before any insert, so rows already stored for these months are gone before
     * the sample rows are written.
     */
    private fun clearAndInsertDummyData(context: Context) {
        context.contentResolver.delete(
            MostFarVisit.URI_TOTAL_DISTANCE,
            null,
            null,
        )
        context.contentResolver.delete(
            MonthlyClimb.CONTENT_URI,
            null,
            null,
        )
        // The calendar goes to noon on day 1 of the current month after DateUtils.clearTimeOfDay,
        // then steps back to the oldest month.
        val calendar = Calendar.getInstance()
        DateUtils.clearTimeOfDay(calendar)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        // size is the last index, 6 for seven entries; stepping back 6 months from July starts the
        // loop in January, and the final pass lands on July.
        val size: Int = distances.size - 1
        calendar.add(Calendar.MONTH, size * -1)
        for (i in 0..size) {
            // 月ごとの移動距離ダミーデータ挿入
            DistanceHistoryDb.saveTotalDistance(
                context,
                distances[i], calendar.timeInMillis,
                DISTANCE_LATITUDE,
                DISTANCE_LONGITUDE
            )
            // 月ごとの上昇量ダミーデータ挿入
            val spots: Double = amounts[i] * 3776
            // CLIMB_02 gives -3776, so that month gets no climb row, while CLIMB_04 gives 37.76
            // and is saved.
            if (spots > 0) {
                val spotsVisitEntry =
                    SpotVisitEntry(-1, calendar.timeInMillis, spots)
                MonthlyClimbDao.saveClimb(context, spotsVisitEntry)
            }
            // Moving forward one month after each pass puts every distance and climb pair in
            // consecutive months.
            calendar.add(Calendar.MONTH, 1)
        }
    }

    /**
     * Handler for the positive button; the dialog and button arguments are not used.
     */
    private fun confirmReset(context: Context, dialogInterface: DialogInterface, i: Int) {
        clearAndInsertDummyData(context)
    }

    private fun ignoreReset(dialogInterface: DialogInterface, i: Int) {
        return
    }

    fun showResetDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.monthly_log)
            .setMessage("DBをクリアしてダミーデータを投入します。\n下記のデータが消えますがよろしいですか？\n  ・月間の移動した距離\n  ・月間の上昇量")
            .setPositiveButton("OK") { dialog, which -> confirmReset(context, dialog, which) }
            .setNegativeButton("キャンセル") { dialog, which -> ignoreReset(dialog, which) }
            .show()
    }

    companion object {

        private const val DISTANCE_01 = 11100.0
        private const val DISTANCE_02 = 22200.0
        private const val DISTANCE_03 = 33300.0
        private const val DISTANCE_04 = 44400.0
        private const val DISTANCE_05 = 55500.0
        private const val DISTANCE_06 = 66600.0
        private const val DISTANCE_07 = 77700.0

        private const val CLIMB_01 = 1.1
        private const val CLIMB_02 = -1.0
        private const val CLIMB_03 = 3.3
        private const val CLIMB_04 = 0.01
        private const val CLIMB_05 = 5.5
        private const val CLIMB_06 = 6.6
        private const val CLIMB_07 = 7.7

        /**
         * The same coordinates are stored with every sample distance row.
         */
        private const val DISTANCE_LATITUDE = 34.45
        private const val DISTANCE_LONGITUDE = 132.7
    }
}
