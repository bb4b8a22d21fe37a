/*
 * Column names, MIME type and content URIs for the location_appendix table and its joined query.
 */
package jp.co.welrirel.android.environment.db.contact

import android.net.Uri

class LocationAppendix {

	companion object {

		// テーブル名
		const val TABLE_NAME = "location_appendix"

		@JvmField
		val CONTENT_URI = Uri.parse(
				"content://jp.co.welrirel.android.emopar.provider.locationdata/" + TABLE_NAME)

		// JOINするための関連付けた結果取得
		const val JOIN_APPENDIX = "join_appendix"

		@JvmStatic
		val JOIN_URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.locationdata/" + JOIN_APPENDIX)

		// MIME type 複数
		const val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.location_appendix"

		// 履歴ID INTEGER
		const val LOCATION_ID = "_id"
		
		/**
		 * Unlike the other columns, this name is upper case.
		 */
		const val TIMESTAMP = "TIME"

		// 高度 INTEGER
		const val ALTITUDE = "altitude"

		// 移動手段 TEXT
		const val VEHICLE = "vehicle"

		// 気圧 INTEGER
		const val PRESSURE = "pressure"

		// 鉛直精度  INTEGER
		const val VERTICAL_ACCURACY = "vertical_accuracy"

	}

}
