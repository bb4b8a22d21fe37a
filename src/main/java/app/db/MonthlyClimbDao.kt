/*
 * Stores monthly climb totals through MonthlyClimb.CONTENT_URI, carrying each row in a
 * SpotVisitEntry with the row id in startTime, the month key in visitTime and the climb in
 * distance. A month is keyed by the epoch millis of its first day at 12:00 local time, which
 * getClimbByDate computes and getLatestClimb uses for the current month. Entries with startTime -1
 * stand for months with no row yet, and saveClimb inserts those and updates the rest by id, so an
 * entry read back can be saved directly. Column lookups use getColumnIndexOrThrow, and the readers
 * catch its IllegalArgumentException instead of letting it escape.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import app.util.DateUtils
import java.util.Calendar
import jp.co.welrirel.android.environment.db.contact.MonthlyClimb

abstract class MonthlyClimbDao {

    companion object {

        /**
         *  すべての月間上昇データを取得
         */
        fun getAllClimbs(context: Context): List<SpotVisitEntry> {
            val cursor = context.contentResolver.query(
                MonthlyClimb.CONTENT_URI,
                null,
                null,
                null,
                "_id ASC"  // IDの昇順でソート
            )

            val result = mutableListOf<SpotVisitEntry>()
            // The try wraps the whole loop, so a missing column ends reading at that row and keeps
            // the rows already added.
            try {
                cursor?.use {
                    while (it.moveToNext()) {
                        val id = it.getLong(it.getColumnIndexOrThrow("_id"))
                        val date = it.getLong(it.getColumnIndexOrThrow("date"))
                        val climb =
                            it.getDouble(it.getColumnIndexOrThrow("monthly_climb"))

                        result.add(
                            SpotVisitEntry(
                                startTime = id, // IDを startTime フィールドに保存
                                visitTime = date,
                                distance = climb
                            )
                        )
                    }
                }
            } catch (e: IllegalArgumentException) {
                // 列が見つからない場合はそれまでに読み込んだ分を返す
            }
            return result
        }

        /**
         * 指定日付のデータを取得
         */
        fun getClimbByDate(context: Context, orgCal: Calendar): SpotVisitEntry {
            // Working on a clone leaves the caller's calendar unchanged.
            val cal = orgCal.clone() as Calendar
            // 日付のみを考慮するために、日のみのカレンダーオブジェクトを作成
            DateUtils.clearTimeOfDay(cal)
            // Any time in a month maps to the same key, for example 17 March 21:40 becomes 1 March
            // 12:00, and the query then matches that exact millis value.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.HOUR_OF_DAY, 12)
            val date = cal.timeInMillis

            val selection = "date = ?"
            val selectionArgs = arrayOf("$date")
            val cursor = context.contentResolver.query(
                MonthlyClimb.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null
            )
            return try {
                cursor?.use {
                    if (it.moveToFirst()) {
                        val id = it.getLong(it.getColumnIndexOrThrow("_id"))
                        val climb =
                            it.getDouble(it.getColumnIndexOrThrow("monthly_climb"))
                        SpotVisitEntry(id, date, climb)
                    } else {
                        // A missing month returns id -1 and climb 0.0 with the computed key, which
                        // saveClimb treats as a new row to insert.
                        SpotVisitEntry(-1, date, 0.0)
                    }
                } ?: run { SpotVisitEntry(-1, date, 0.0) }
            } catch (e: IllegalArgumentException) {
                SpotVisitEntry(-1, date, 0.0)
            }
        }

        fun countClimbs(context: Context): Int {
            val cursor = context.contentResolver.query(
                MonthlyClimb.CONTENT_URI,
                null,
                null,
                null,
                null
            )

            // Counts by loading every row and reading the cursor's row count; a null cursor gives
            // 0.
            return cursor?.use {
                it.count
            } ?: 0
        }

        /**
         * 直近の月間上昇データを取得
         */
        fun getRecentClimbs(context: Context, count: Int): List<SpotVisitEntry> {
            // The LIMIT rides on the sort-order argument; a count of 0 or less passes no order and
            // no limit, so every row comes back in provider order.
            val sortOrder = if (count > 0) {
                "_id DESC LIMIT $count"
            } else {
                null
            }

            val cursor = context.contentResolver.query(
                MonthlyClimb.CONTENT_URI,
                null,
                null,
                null,
                sortOrder
            )

            val result = mutableListOf<SpotVisitEntry>()
            // Here each row has its own try, so a row with a missing column is skipped and reading
            // continues, unlike getAllClimbs, which stops.
            cursor?.use {
                while (it.moveToNext()) {
                    try {
                        val id = it.getLong(it.getColumnIndexOrThrow("_id"))
                        val date = it.getLong(it.getColumnIndexOrThrow("date"))
                        val climb =
                            it.getDouble(it.getColumnIndexOrThrow("monthly_climb"))
                        result.add(SpotVisitEntry(id, date, climb))
                    } catch (e: IllegalArgumentException) {
                        // 列が見つからない行は読み飛ばす
                    }
                }
            }

            return result
        }

        fun getLatestClimb(context: Context): SpotVisitEntry {
            val cal = Calendar.getInstance()
            // Before 02:00 the previous day is used, so at 01:30 on 1 April the key is March's
            // rather than April's.
            if (cal.get(Calendar.HOUR_OF_DAY) < 2) {
                cal.add(Calendar.DAY_OF_MONTH, -1)
            }
            return getClimbByDate(
                context,
                cal
            )
        }

        /**
         *  月間上昇データを保存
         */
        fun saveClimb(context: Context, data: SpotVisitEntry) {

            val contentResolver = context.contentResolver
            val values = ContentValues().apply {

                // The _id is not put, so an update keeps the row's id and an insert lets the
                // provider assign one.
                put("date", data.visitTime)
                put("monthly_climb", data.distance)
            }

            // -1 marks an entry with no stored row, as returned by getClimbByDate for a missing
            // month.
            if (data.startTime == -1L) {
                contentResolver.insert(MonthlyClimb.CONTENT_URI, values)
            } else {
                contentResolver.update(
                    MonthlyClimb.CONTENT_URI,
                    values,
                    "_id = ?",
                    arrayOf(data.startTime.toString())
                )
            }
        }
    }
}
