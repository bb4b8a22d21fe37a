/*
 * Reads and writes event, memo, visit, status and update-timestamp rows through the
 * ContentResolver, using companion functions that keep no state of their own. The event lookups go
 * through queryEvents, which joins optional filters with AND: a location box, a city or prefecture
 * code, day-truncated period bounds and a schema blacklist. getEventsNear then trims the square
 * box to a true radius with Location.distanceBetween. Rows are mapped to data objects inline by
 * column name, so those names must match the provider's columns. saveStatusRecord asks getStatus
 * whether to update or insert, and saveLastUpdate deletes before inserting.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import app.util.DateUtils.clearTimeOfDay
import java.util.Calendar
import jp.co.welrirel.android.environment.db.contact.Event
import jp.co.welrirel.android.environment.db.contact.EventInfo2
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import jp.co.welrirel.android.environment.db.contact.EventInfo2MemoData
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data

/**
 * Only a holder for the companion functions below; the class body itself declares nothing else.
 */
abstract class EventRepository {

    companion object {

        /** 2点間の距離 [m] を求める。 */
        private fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Float {
            // distanceBetween writes the distance into element 0, and with a one-element array it
            // fills no bearing slots, so only the distance is produced.
            val results = floatArrayOf(Float.MAX_VALUE)
            Location.distanceBetween(startLat, startLon, endLat, endLon, results)
            return results[0]
        }

        /**
         * A null selection matches every event row, so all events are removed.
         */
        fun clearAll(context: Context) {
            context.contentResolver.delete(EventInfo2.URI, null, null)
        }

        /**
         * Removes rows whose expire is strictly below the argument, so a row with expire equal to
         * it is kept.
         */
        fun deleteExpired(context: Context, expire: Long) {
            context.contentResolver.delete(EventInfo2.URI, "expire < ?", arrayOf(expire.toString()))
        }

        /**
         * Prefix match on city_code: a prefCode of "13" deletes every row whose city code starts
         * with "13".
         */
        fun deleteByPrefecture(context: Context, prefCode: String) {
            context.contentResolver.delete(
                EventInfo2.URI,
                "city_code like ?",
                arrayOf("$prefCode%")
            )
        }

        /**
         * A memo row is keyed by the event index and its memo_day together, and both must match
         * for the row to be deleted.
         */
        fun deleteMemo(context: Context, memoData: EventInfo2MemoData) {
            val selectionArgs = arrayOf(memoData.index.toString(), memoData.date.toString())
            context.contentResolver.delete(EventInfo2.URI_MEMO, "_index=? AND memo_day=?", selectionArgs)
        }

        /**
         * A visit row is keyed by the event index and visit_start together, the same pair that
         * updateVisitEnd matches on.
         */
        fun deleteVisit(context: Context, vistEvent: VisitEventInfo2Data) {
            context.contentResolver.delete(EventInfo2.URI_VISIT, "_index=? AND visit_start=?", arrayOf(vistEvent.index.toString(), vistEvent.startTime.toString()))
        }

        /** IDを指定してイベントを取得する。*/
        fun getEvent(context: Context, index: Int): EventInfo2Data? {
            // Only the first matching row is read, and use closes the cursor even on the early
            // return from inside the block.
            context.contentResolver.query(EventInfo2.URI, null, "_index=?", arrayOf(index.toString()), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return EventInfo2Data(
                        cursor.getIntColumn("_index"),
                        cursor.getStringColumn("address"),
                        cursor.getStringColumn("date"),
                        cursor.getStringColumn("desc"),
                        cursor.getStringColumn("name"),
                        cursor.getStringColumn("read_name"),
                        cursor.getStringColumn("genre"),
                        cursor.getStringColumn("preword_genre"),
                        cursor.getStringColumn("read_genre"),
                        cursor.getDoubleColumn("latitude"),
                        cursor.getDoubleColumn("longitude"),
                        cursor.getStringColumn("image_url"),
                        cursor.getStringColumn("provider"),
                        cursor.getStringColumn("schema"),
                        cursor.getStringColumn("url"),
                        cursor.getLongColumn("period_end"),
                        cursor.getLongColumn("period_start"),
                        cursor.getStringColumn("place"),
                        cursor.getStringColumn("preword_place"),
                        cursor.getStringColumn("city_code"),
                        cursor.getStringColumn("city_name"),
                        cursor.getStringColumn("city_read_name"),
                        cursor.getStringColumn("town_name"),
                        cursor.getStringColumn("town_read_name"),
                        cursor.getStringColumn("duplicate"),
                        cursor.getLongColumn("expire"),
                        cursor.getStringColumn("embedding")
                    )
                }
            }
            // Reached when the query gives a null cursor or no row matches the index.
            return null
        }

        /**
         * Builds one selection string from whichever filters are given and returns the open
         * cursor, which the caller must close.
         */
        private fun queryEvents(
            context: Context,
            location: Location? = null,
            addressCode: String? = null,
            cityCode: String? = null,
            startTime: Long? = null,
            endTime: Long? = null,
            range : Float = 50000f //[m]
        ): Cursor? {
            // whereClause and whereArgs grow in lockstep: each "?" added to a clause is followed
            // by its argument in the same order, so the placeholders bind correctly.
            val whereClause = mutableListOf<String>()
            val whereArgs = mutableListOf<String>()

            // 現在地周辺
            if (location != null) {
                // Converts metres to degrees of latitude using the metres in one degree; the
                // default 50000 m gives about 0.449°.
                val rangeLat = range / 111319.71768607631 // [°]
                // A degree of longitude shrinks by cos(latitude), so the span widens away from the
                // equator: at 35° latitude the cosine is about 0.819 and 50000 m gives about
                // 0.548°.
                val rangeLon = range / (111319.71768607631 * Math.cos(location.latitude * Math.PI/180)) // [°]
                // The box is a square, so its corners reach past the radius (about 70.7 km at the
                // corners for 50 km); getEventsNear removes those rows with an exact distance
                // check.
                whereClause.add("latitude between ? AND ? AND longitude between ? AND ?")
                // Bounds go through formatedStr, so they are sent with "." as the decimal point
                // and eight decimals whatever the device locale.
                whereArgs.addAll(
                    arrayOf(
                        (location.latitude-rangeLat).formatedStr(),
                        (location.latitude+rangeLat).formatedStr(),
                        (location.longitude-rangeLon).formatedStr(),
                        (location.longitude+rangeLon).formatedStr()
                    ).asList()
                )
            }
            // 自治体、都道府県
            if (cityCode != null) {
                // cityCode takes precedence: when both codes are given, addressCode is ignored and
                // only an exact city match is used.
                whereClause.add("city_code == ?")
                whereArgs.add(cityCode)
            } else if (addressCode != null) {
                // A prefecture code matches every city code that starts with it.
                whereClause.add("city_code like ?")
                whereArgs.add("$addressCode%")
            }
            // 期間
            if (startTime != null) {
                val cal = Calendar.getInstance().apply { timeInMillis = startTime }
                clearTimeOfDay(cal)
                // startTime is cut to that day's midnight, so an event ending earlier on the same
                // day still matches. Together with the period_start bound this keeps events that
                // overlap the day range: with start 15:00 the cutoff is 00:00 of that day.
                whereClause.add("period_end >= ?")
                whereArgs.add(cal.timeInMillis.toString())
            }
            if (endTime != null) {
                val cal = Calendar.getInstance().apply { timeInMillis = endTime }
                clearTimeOfDay(cal)
                // endTime is also cut to midnight; period_start holds the midnight of the start
                // day (EventInfo2CsvParser), so an event starting on the end day matches.
                whereClause.add("period_start <= ?")
                whereArgs.add(cal.timeInMillis.toString())
            }

            // ブラックリスト
            val list = ScrapingBlacklistDao.getBlacklistValues(context, "schema")
            // The clause has one placeholder per blacklisted schema, for example three values give
            // "schema not in (?,?,?)", and it is added only when the list has entries.
            if (list.isNotEmpty()) {
                whereClause.add("schema not in (${(1..list.size).joinToString(",") { "?" }})")
                whereArgs.addAll(list)
            }

            // No sort order is passed, so the row order is whatever the provider returns.
            return context.contentResolver.query(
                EventInfo2.URI,
                null,
                whereClause.joinToString(" AND "),
                whereArgs.toTypedArray(),
                null
            )
        }

        /** イベント件数を取得する */
        fun countEvents(
            context: Context,
            addressCode: String? = null,
            cityCode: String? = null,
            startTime: Long = System.currentTimeMillis(),
            endTime: Long = System.currentTimeMillis()
        ): Int {
            val distance = 50000f // 半径 [m]
            // Counts every row in the cursor and returns 0 when the query gives no cursor. The
            // default start and end are both now, so it counts events that run today.
            queryEvents(context, null, addressCode, cityCode, startTime, endTime, distance)?.use { return it.count }
            return 0
        }

        /** 現在地周辺のイベントを取得する。 */
        fun getEventsNear(
            context: Context,
            currentLocation: Location,
            startTime: Long = System.currentTimeMillis(),
            endTime: Long = System.currentTimeMillis(),
            distance: Float = 50000f // 半径 [m]
        ): List<EventInfo2Data> {
            // Results keep the cursor's order; no sorting by distance is done.
            val list = mutableListOf<EventInfo2Data>()

            // The cursor is filtered in two stages: the SQL box first, then the exact distance
            // below.
            queryEvents(context, currentLocation, null, null, startTime, endTime, distance)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val lat = cursor.getDoubleColumn("latitude")
                    val lng = cursor.getDoubleColumn("longitude")
                    // Strictly less than: an event exactly at the radius, or in a corner of the
                    // box, is skipped.
                    if (distanceMeters(currentLocation.latitude, currentLocation.longitude, lat, lng) < distance) {
                        list.add(
                            EventInfo2Data(
                                cursor.getIntColumn("_index"),
                                cursor.getStringColumn("address"),
                                cursor.getStringColumn("date"),
                                cursor.getStringColumn("desc"),
                                cursor.getStringColumn("name"),
                                cursor.getStringColumn("read_name"),
                                cursor.getStringColumn("genre"),
                                cursor.getStringColumn("preword_genre"),
                                cursor.getStringColumn("read_genre"),
                                lat,
                                lng,
                                cursor.getStringColumn("image_url"),
                                cursor.getStringColumn("provider"),
                                cursor.getStringColumn("schema"),
                                cursor.getStringColumn("url"),
                                cursor.getLongColumn("period_end"),
                                cursor.getLongColumn("period_start"),
                                cursor.getStringColumn("place"),
                                cursor.getStringColumn("preword_place"),
                                cursor.getStringColumn("city_code"),
                                cursor.getStringColumn("city_name"),
                                cursor.getStringColumn("city_read_name"),
                                cursor.getStringColumn("town_name"),
                                cursor.getStringColumn("town_read_name"),
                                cursor.getStringColumn("duplicate"),
                                cursor.getLongColumn("expire"),
                                cursor.getStringColumn("embedding")
                            )
                        )
                    }
                }
            }
            return list
        }

        /** IDを指定してイベント情報の状態を取得する。未登録の場合は -1 を返す。 */
        @JvmStatic
        fun getStatus(context: Context, id: String?): Int {
            // Reads from Event.URI_EVENTINFO, a different table from the EventInfo2 event rows.
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(
                Event.URI_EVENTINFO, null,
                "_id = ?", arrayOf(id), null
            )

            // Stays -1 when the cursor is null or empty; otherwise it takes STATUS from the first
            // matching row.
            var retStatus = -1 // 未登録
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    retStatus = cursor
                        .getInt(cursor.getColumnIndex("STATUS"))
                }
                cursor.close()
            }

            return retStatus
        }

        /**
         * Returns -1 when no timestamp row exists for the prefecture or the query gives no cursor.
         */
        fun getLastUpdateTimestamp(context: Context, prefCode: String): Long {
            val cursor = context.contentResolver.query(EventInfo2.URI_UPDATE_STATUS, null, "prefCode=?", arrayOf(prefCode), null)
            return cursor?.use {
                if (it.count > 0) {
                    // On a fresh cursor moveToNext lands on the first row, so the first matching
                    // row is read.
                    it.moveToNext()
                    it.getLong(it.getColumnIndex("last_update_timestamp"))
                } else -1L
            } ?: -1L
        }

        /**
         * Selects memos on the calendar day containing day, as the half-open range from that
         * midnight to the next midnight. A time of 18:30 gives that day's 00:00 and the following
         * day's 00:00.
         */
        fun getMemosOnDay(context: Context, day: Long): List<EventInfo2MemoData> {
            val list = mutableListOf<EventInfo2MemoData>()
            val dates = arrayOfNulls<String>(2)
            dates[0] = Calendar.getInstance().run {
                timeInMillis = day
                clearTimeOfDay(this)
                timeInMillis.toString()
            }
            dates[1] = Calendar.getInstance().run {
                timeInMillis = day
                clearTimeOfDay(this)
                // add(Calendar.DATE, 1) moves to the next local midnight even on days that are not
                // 24 hours long, which adding a fixed number of milliseconds would not do.
                add(Calendar.DATE, 1)
                timeInMillis.toString()
            }

            context.contentResolver.query(EventInfo2.URI_MEMO, null, "memo_day >= ? AND memo_day < ?", dates, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val index = cursor.getInt(cursor.getColumnIndex("_index"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val lat = cursor.getDouble(cursor
                        .getColumnIndex("latitude"))
                    val lng = cursor.getDouble(cursor
                        .getColumnIndex("longitude"))
                    val time = cursor.getLong(cursor
                        .getColumnIndex("memo_day"))
                    // A row with a null name makes this throw NullPointerException, so every memo
                    // row must have a name.
                    list.add(EventInfo2MemoData(index, name!!, lat, lng, time))
                }
            }
            return list
        }

        /**
         * Returns every stored visit, newest visit_start first.
         */
        fun getVisits(context: Context): List<VisitEventInfo2Data> {
            val list = mutableListOf<VisitEventInfo2Data>()

            context.contentResolver.query(EventInfo2.URI_VISIT, null, null, null, "visit_start DESC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val index = cursor.getInt(cursor.getColumnIndex("_index"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val start = cursor.getLong(cursor.getColumnIndex("visit_start"))
                    val end = cursor.getLong(cursor.getColumnIndex("visit_end"))
                    val embed = cursor.getString(cursor.getColumnIndex("embedding"))
                    val insertTime = cursor.getLong(cursor.getColumnIndex("insert_time"))
                    // name and embedding must be non-null, or the !! throws and the whole read
                    // fails.
                    list.add(VisitEventInfo2Data(index, name!!, start, end, embed!!, insertTime))
                }
            }
            return list
        }

        /**
         * Both ends of the insert_time range are inclusive, but results are ordered by
         * visit_start, not by insert_time.
         */
        fun getVisitsInsertedBetween(context: Context, startTime: Long, endTime: Long): List<VisitEventInfo2Data> {
            val list = mutableListOf<VisitEventInfo2Data>()

            val selectionArgs = arrayOf(startTime.toString(), endTime.toString())
            // insert_time is written by insertEventVisit or saveVisitEvent, so this range selects
            // visits by when they were stored.
            context.contentResolver.query(EventInfo2.URI_VISIT, null, "?<=insert_time AND insert_time<=?", selectionArgs, "visit_start DESC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val index = cursor.getInt(cursor.getColumnIndex("_index"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val start = cursor.getLong(cursor.getColumnIndex("visit_start"))
                    val end = cursor.getLong(cursor.getColumnIndex("visit_end"))
                    val embed = cursor.getString(cursor.getColumnIndex("embedding"))
                    val insertTime = cursor.getLong(cursor.getColumnIndex("insert_time"))
                    list.add(VisitEventInfo2Data(index, name!!, start, end, embed!!, insertTime))
                }
            }
            return list
        }

        /**
         * Keeps the stored events of a prefecture (city codes beginning with prefCode) until
         * expire. Returns how many were kept: 0 when none are stored yet.
         */
        fun insertContentItem(context: Context, prefCode: String, expire: Long): Int =
            context.contentResolver.update(
                EventInfo2.URI,
                ContentValues().apply { put("expire", expire) },
                "city_code like ?",
                arrayOf("$prefCode%")
            )

        fun insertEvents(context: Context, dataList: Array<EventInfo2Data>) {
            // The whole array is stored with one bulkInsert call; EventInfo2Data.toContentValues
            // decides the column mapping.
            context.contentResolver.bulkInsert(EventInfo2.URI, dataList.map { it.toContentValues() }.toTypedArray())
        }

        /**
         * The day is stored as given, not cut to midnight; getMemosOnDay still finds it through
         * its day range. deleteMemo needs this exact value together with index.
         */
        fun insertMemo(context: Context, index: Int, name: String, lat: Double, lng: Double, day: Long) {
            val values = ContentValues().apply {
                put("_index", index)
                put("name", name)
                put("latitude", lat)
                put("longitude", lng)
                put("memo_day", day)
            }
            context.contentResolver.insert(EventInfo2.URI_MEMO, values)
        }

        /**
         * Stamps insert_time with the current time, unlike saveVisitEvent, which copies the insert
         * time from the object. startTime later identifies the row for updateVisitEnd and
         * deleteVisit.
         */
        fun insertEventVisit(context: Context, event: EventInfo2Data, startTime: Long, endTime: Long) {
            val values = ContentValues().apply {
                put("_index", event.index)
                put("name", event.name)
                put("visit_start", startTime)
                put("visit_end", endTime)
                put("embedding", event.embedding)
                put("insert_time", System.currentTimeMillis())
            }
            context.contentResolver.insert(EventInfo2.URI_VISIT, values)
        }

        /** イベント（行動）データをDBに保存する。 */
        @JvmStatic
        fun saveVisitEvent(context: Context, event: VisitEventInfo2Data) {
            // Keeps the object's own insertTime, so getVisitsInsertedBetween sees the time carried
            // by the object rather than the time of this call.
            val values = ContentValues().apply {
                put("_index", event.index)
                put("name", event.name)
                put("visit_start", event.startTime)
                put("visit_end", event.endTime)
                put("embedding", event.embedding)
                put("insert_time", event.insertTime)
            }
            context.contentResolver.insert(EventInfo2.URI_VISIT, values)
        }

        /** IDを指定してイベント情報の状態を登録する。 */
        @JvmStatic
        fun saveStatusRecord(context: Context, id: String?, status: Int) {
            val calUri = Event.URI_EVENTINFO

            val contentResolver = context.contentResolver
            val values = ContentValues()

            values.put("_id", id)
            values.put("STATUS", status)
            // TIMESTAMP is refreshed on every save, both on insert and on update.
            values.put("TIMESTAMP", System.currentTimeMillis())

            // getStatus returns -1 when no row has this id, so a non-negative result means an
            // existing row to update.
            if (getStatus(context, id) >= 0) // 登録済みエントリを更新
            {
                contentResolver.update(
                    calUri, values, "_id = ?",
                    arrayOf(id)
                )
            } else  // 新規登録
            {
                contentResolver.insert(calUri, values)
            }
        }

        /**
         * Deleting before inserting replaces any earlier rows for the prefecture with one row
         * holding lastUpdate, which getLastUpdateTimestamp reads back.
         */
        fun saveLastUpdate(context: Context, prefCode: String, lastUpdate: Long) {
            context.contentResolver.apply {
                delete(EventInfo2.URI_UPDATE_STATUS, "prefCode=?", arrayOf(prefCode))
                insert(EventInfo2.URI_UPDATE_STATUS, ContentValues().apply {
                    put("prefCode", prefCode)
                    put("last_update_timestamp", lastUpdate)
                })
            }
        }

        /**
         * Only visit_end changes, on the row matched by index and the original visit_start; the
         * start time in visitEvent must match the stored one exactly.
         */
        fun updateVisitEnd(context: Context, visitEvent: VisitEventInfo2Data, endTime: Long) {
            val selectionArgs = arrayOf(visitEvent.index.toString(), visitEvent.startTime.toString())
            context.contentResolver.apply {
                update(EventInfo2.URI_VISIT, ContentValues().apply { put("visit_end", endTime) }, "_index=? AND visit_start=?", selectionArgs)
            }
        }
    }
}
