/*
 * Carries one monthly climb row for backup and restore. The companion reads every row through
 * MonthlyClimbDao into records, and restoreToDB writes a record back through the content provider.
 */
package jp.co.welrirel.android.emopar.backup

import android.content.ContentValues
import android.content.Context
import app.db.MonthlyClimbDao
import jp.co.welrirel.android.environment.db.contact.MonthlyClimb

class MonthlyClimbDBRecord(
    val date: Long,
    val dailyClimb: Double
) : Restorable {
    /**
     * Writes date under date and dailyClimb under monthly_climb; a null context throws a
     * NullPointerException because of !!.
     */
    override fun restoreToDB(context: Context?) {
        val values = ContentValues()
        values.put("date", date)
        values.put("monthly_climb", dailyClimb)
        context!!.contentResolver.insert(
            MonthlyClimb.CONTENT_URI,
            values
        )
    }

    companion object {
        private val serialVersionUID: Long = 7138065900215861355L

        /**
         * 月間上昇量のレコード総数
         * @param context Context
         * @return レコード総数
         */
        @JvmStatic
        fun getRecordCount(context: Context): Int {
            return MonthlyClimbDao.countClimbs(context)
        }

        /**
         * 全ての月間上昇量のレコードを取得
         * @param context Context
         * @return List<MonthlyClimbDBRecord> レコードリスト
         */
        @JvmStatic
        fun getRecords(context: Context): List<MonthlyClimbDBRecord> {
            val records: MutableList<MonthlyClimbDBRecord> = mutableListOf()
            MonthlyClimbDao.getAllClimbs(context).forEach {
                // visitTime becomes date and distance becomes dailyClimb, so each stored row gives
                // one record.
                records.add(MonthlyClimbDBRecord(it.visitTime, it.distance))
            }
            return records
        }
    }
}
