/*
 * Table name, MIME type, content URI and column names for monthly climb totals.
 */
package jp.co.welrirel.android.environment.db.contact

import android.net.Uri

class MonthlyClimb {

	companion object {

		// テーブル名
		const val TABLE_NAME = "monthly_climb"

		// MIME type 複数
		const val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.location_$TABLE_NAME"
		
		/**
		 * Uses the same provider authority as the location appendix URIs.
		 */
		@JvmField
		val CONTENT_URI = Uri.parse(
				"content://jp.co.welrirel.android.emopar.provider.locationdata/" + TABLE_NAME)
		
        // 履歴ID INTEGER
       	const val _ID = "_id"
		
		// 該当月 INTEGER
		const val DATE = "date"
		
		// 取得高度の合計 INTEGER
        const val MONTHLY_CLIMB = "monthly_climb"

	}
	
}
