/*
 * Stores spots, recorded visits and per-code update status through three ContentResolver URIs, and
 * answers location and city searches over the spots. Every spot search goes through queryNearby,
 * which builds one selection from optional filters (a box around a location, a kind, a city code
 * or prefix) and always excludes blacklisted schema values. findNearbyList then narrows the box to
 * a true distance and sorts by it. Update-status rows tie a code to a last-update timestamp and an
 * expiry, and deleteExpired uses them to drop every spot whose city code starts with an expired
 * code, then the status row itself.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import jp.co.welrirel.android.environment.db.contact.Spot2
import jp.co.welrirel.android.environment.db.contact.Spot2Data
import jp.co.welrirel.android.environment.db.contact.BrisaLor2Data
import kotlin.math.PI
import kotlin.math.cos

abstract class SpotRepository {

    companion object SpotDao {

        fun insertSpots(context: Context, dataList: Array<Spot2Data>) {
            context.contentResolver.bulkInsert(
                Spot2.URI_SPOT,
                dataList.map(Spot2Data::toContentValues).toTypedArray()
            )
        }

        /**
         * With no location the search applies no distance box, so this counts spots matching the
         * city filters (cityCond wins over the prefix) minus blacklisted schemas; a null cursor
         * counts as 0.
         */
        fun countSpots(context: Context, cityPrefixond: String? = null, cityCond: String? = null): Int =
            queryNearby(context, cityPrefixond = cityPrefixond, cityCond = cityCond)?.use { cursor ->
                cursor.count
            } ?: 0

        /**
         * Writes the same visit columns as insertVisit, but the visit period comes from the
         * arguments and insert_time is the current clock, which is the column getVisitsBetween
         * later filters on.
         */
        fun insertBrisaLor(context: Context, spot: Spot2Data, startTime: Long, endTime: Long) {
            context.contentResolver.insert(
                Spot2.URI_VISIT,
                ContentValues().apply {
                    put("_index", spot.index)
                    put("name", spot.name)
                    put("latitude", spot.latitude)
                    put("longitude", spot.longitude)
                    put("visit_start", startTime)
                    put("visit_end", endTime)
                    put("embedding", spot.embedding)
                    put("insert_time", System.currentTimeMillis())
                }
            )
        }

        /**
         * Copies every field of an existing visit record, including its own insertTime, unlike
         * insertBrisaLor.
         */
        @JvmStatic
        fun insertVisit(context: Context, spot: BrisaLor2Data) {
            context.contentResolver.insert(
                Spot2.URI_VISIT,
                ContentValues().apply {
                    put("_index", spot.index)
                    put("name", spot.name)
                    put("latitude", spot.latitude)
                    put("longitude", spot.longitude)
                    put("visit_start", spot.startTime)
                    put("visit_end", spot.endTime)
                    put("embedding", spot.embedding)
                    put("insert_time", spot.insertTime)
                }
            )
        }

        /**
         * Reads the whole visit table, latest visit_start first; a null cursor leaves the list
         * empty, and use closes the cursor even if a read throws.
         */
        fun getAllVisits(context: Context):List<BrisaLor2Data> =
            mutableListOf<BrisaLor2Data>().apply {
                context.contentResolver.query(
                    Spot2.URI_VISIT,
                    null,
                    null,
                    null,
                    "visit_start DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        add(
                            BrisaLor2Data(
                                cursor.getInt(cursor.getColumnIndex("_index")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getDouble(cursor.getColumnIndex("latitude")),
                                cursor.getDouble(cursor.getColumnIndex("longitude")),
                                cursor.getLong(cursor.getColumnIndex("visit_start")),
                                cursor.getLong(cursor.getColumnIndex("visit_end")),
                                cursor.getString(cursor.getColumnIndex("embedding")),
                                cursor.getLong(cursor.getColumnIndex("insert_time"))
                            )
                        )
                    }
                }
            }

        /**
         * The window is on insert_time, not on the visit period, and is inclusive at both ends;
         * results are still ordered by visit_start descending.
         */
        fun getVisitsBetween(context: Context, startTime: Long, endTime: Long):List<BrisaLor2Data> =
            mutableListOf<BrisaLor2Data>().apply {
                context.contentResolver.query(
                    Spot2.URI_VISIT,
                    null,
                    "?<=insert_time AND insert_time<=?",
                    arrayOf(startTime.toString(), endTime.toString()),
                    "visit_start DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        add(
                            BrisaLor2Data(
                                cursor.getInt(cursor.getColumnIndex("_index")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getDouble(cursor.getColumnIndex("latitude")),
                                cursor.getDouble(cursor.getColumnIndex("longitude")),
                                cursor.getLong(cursor.getColumnIndex("visit_start")),
                                cursor.getLong(cursor.getColumnIndex("visit_end")),
                                cursor.getString(cursor.getColumnIndex("embedding")),
                                cursor.getLong(cursor.getColumnIndex("insert_time"))
                            )
                        )
                    }
                }
            }

        /**
         * The provider query only cuts a roughly square box of half-width range around the
         * location; each row is then kept only if its distance is strictly below range, and
         * survivors are sorted nearest first. Example: with range 500 m, a spot at a box corner is
         * about 707 m away and is dropped.
         */
        @JvmStatic
        fun findNearbyList(context: Context, location: Location, schema: String?, range: Float):List<Spot2Data> =
            mutableListOf<Spot2Data>().apply {
                queryNearby(context, location, range = range, schema = schema)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val latitude = cursor.getDoubleColumn("latitude")
                        val longitude = cursor.getDoubleColumn("longitude")
                        if( distance(location.latitude, location.longitude, latitude, longitude) < range )
                            add(
                                Spot2Data(
                                    cursor.getIntColumn("_index"),
                                    cursor.getStringColumn("name"),
                                    cursor.getStringColumn("read_name"),
                                    latitude,
                                    longitude,
                                    cursor.getStringColumn("url"),
                                    cursor.getStringColumn("provider"),
                                    cursor.getStringColumn("city_code"),
                                    cursor.getStringColumn("access"),
                                    cursor.getStringColumn("address"),
                                    cursor.getStringColumn("genre"),
                                    cursor.getStringColumn("desc"),
                                    cursor.getLongColumn("updated_at"),
                                    cursor.getStringColumn("schema"),
                                    cursor.getStringColumn("kind"),
                                    cursor.getStringColumn("embedding")
                                )
                            )
                    }
                }
                // Distances are recomputed on each comparison rather than stored; the size check
                // skips sorting for zero or one spot.
                if (size > 1) {
                    sortWith { o1: Spot2Data, o2: Spot2Data ->
                        compareValues(
                            distance(location.latitude, location.longitude, o1.latitude, o1.longitude),
                            distance(location.latitude, location.longitude, o2.latitude, o2.longitude)
                        )
                    }
                }
            }

        /**
         * Reads only the first row matching the index; null when nothing matches or the provider
         * returns no cursor.
         */
        @JvmStatic
        fun getSpotByIndex(context: Context, index: Int): Spot2Data? {
            return context.contentResolver.query(
                Spot2.URI_SPOT,
                null,
                "_index=?",
                arrayOf(index.toString()),
                null
            )?.use {
                if( it.moveToFirst() ) {
                    Spot2Data(
                        it.getIntColumn("_index"),
                        it.getStringColumn("name"),
                        it.getStringColumn("read_name"),
                        it.getDoubleColumn("latitude"),
                        it.getDoubleColumn("longitude"),
                        it.getStringColumn("url"),
                        it.getStringColumn("provider"),
                        it.getStringColumn("city_code"),
                        it.getStringColumn("access"),
                        it.getStringColumn("address"),
                        it.getStringColumn("genre"),
                        it.getStringColumn("desc"),
                        it.getLongColumn("updated_at"),
                        it.getStringColumn("schema"),
                        it.getStringColumn("kind"),
                        it.getStringColumn("embedding")
                    )
                } else null
            }
        }

        /**
         * Deletes every visit row with that _index, so all visits recorded under the same index
         * go, not just this one.
         */
        fun deleteVisit(context: Context, brisaLor: BrisaLor2Data) {
            context.contentResolver.delete(
                Spot2.URI_VISIT,
                "_index=?",
                arrayOf(brisaLor.index.toString())
            )
        }


        /**
         * Returns last_update_timestamp from the first row for prefCode, or -1 when there is no
         * row or no cursor.
         */
        @JvmStatic
        fun getLastUpdateTimestamp(context: Context, prefCode: String): Long {
            return context.contentResolver.query(
                Spot2.URI_UPDATE_STATUS,
                null,
                "prefCode=?",
                arrayOf(prefCode),
                null
            )?.use {
                if (it.count > 0) {
                    it.moveToNext()
                    it.getLong(it.getColumnIndex("last_update_timestamp"))
                }
                else -1
            } ?: -1
        }

        /**
         * Deleting any row for prefCode before inserting keeps this code's writes to one status
         * row per code; the two calls are separate provider operations.
         */
        fun saveLastUpdate(context: Context, prefCode: String, timestamp: Long, expire: Long) {
            context.contentResolver.apply {
                delete(Spot2.URI_UPDATE_STATUS, "prefCode=?", arrayOf(prefCode))
                insert(
                    Spot2.URI_UPDATE_STATUS,
                    ContentValues().apply {
                        put("prefCode", prefCode)
                        put("last_update_timestamp", timestamp)
                        put("expire", expire)
                    }
                )
            }
        }


        /**
         * Conditions are joined with AND, so an empty selection string is passed when no filter
         * applies and the blacklist is empty; the default range of 50000 m only matters when a
         * location is given.
         */
        private fun queryNearby(
            context: Context,
            location: Location? = null,
            cityPrefixond: String? = null,
            cityCond: String? = null,
            range: Float = 50000f,
            schema: String? = null
        ): Cursor? {
            val cond = mutableListOf<String>()
            val args = mutableListOf<String>()
            if( location != null ) {
                // convert the range in metres into degrees of latitude / longitude
                val rangeDegLat = (range / 111319.71768607631)
                // Longitude degrees shrink with cos(latitude), so the same range spans more
                // degrees away from the equator; e.g. 1000 m gives about 0.00898 degrees of
                // latitude and, at latitude 60 (cos 0.5), about 0.01797 degrees of longitude.
                val rangeDegLong = (range / (111319.71768607631 * cos(PI * location.latitude / 180.0)))
                cond.add("latitude between ? AND ? AND longitude between ? AND ?")
                args.addAll(
                    arrayOf(
                        (location.latitude - rangeDegLat).formatedStr(),
                        (location.latitude + rangeDegLat).formatedStr(),
                        (location.longitude - rangeDegLong).formatedStr(),
                        (location.longitude + rangeDegLong).formatedStr()
                    )
                )
            }
            // The schema argument filters the kind column, while the blacklist below filters the
            // schema column.
            if( schema != null ) {
                cond.add("kind = ?")
                args.add(schema)
            }
            // An exact city code takes precedence; the prefix is used only when cityCond is null
            // and matches any city_code starting with it, e.g. "13" matches "13101".
            if( cityCond != null ) {
                cond.add( "city_code == ?" )
                args.add( cityCond )
            } else if( cityPrefixond != null ) {
                cond.add( "city_code like ?" )
                args.add( "$cityPrefixond%" )
            }
            val blacklist = ScrapingBlacklistDao.getBlacklistValues(context, "schema")
            if( blacklist.isNotEmpty() ) {
                // One placeholder per blacklist value, e.g. three values give "schema not in
                // (?,?,?)", keeping the values out of the SQL text.
                cond.add( "schema not in (${ (1..blacklist.size).joinToString(",") { "?"} })" )
                args.addAll( blacklist )
            }

            return context.contentResolver.query(
                Spot2.URI_SPOT,
                null,
                cond.joinToString(" AND "),
                args.toTypedArray(),
                null
            )
        }

        /**
         * Codes are collected and the cursor closed before any deletion; for each code whose
         * expire is below timestamp, its spots are deleted first, then its status row.
         */
        fun deleteExpired(context: Context, timestamp: Long) {
            val prefCodes = mutableListOf<String>()
            context.contentResolver.query(
                Spot2.URI_UPDATE_STATUS,
                null,
                "expire < ?",
                arrayOf(timestamp.toString()),
                null
            )?.use { curosr ->
                while (curosr.moveToNext()) {
                    prefCodes.add(
                        curosr.getString(curosr.getColumnIndex("prefCode"))
                    )
                }
            }
            if(prefCodes.isEmpty())
                return
            prefCodes.forEach { prefCode ->
                deleteByPref(context, prefCode)
                context.contentResolver.delete(
                    Spot2.URI_UPDATE_STATUS,
                    "prefCode = ?",
                    arrayOf(prefCode)
                )
            }
        }

        /**
         * Deletes all spots whose city_code begins with prefCode; deleteExpired calls it, and it
         * also works on its own.
         */
        fun deleteByPref(context: Context, prefCode: String) {
            context.contentResolver.delete(
                Spot2.URI_SPOT,
                "city_code like ?",
                arrayOf("$prefCode%")
            )
        }

        /**
         * Location.distanceBetween writes the distance in metres into element 0; Float.MAX_VALUE
         * is only the starting value of that slot.
         */
        private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val distance = floatArrayOf(Float.MAX_VALUE)
            Location.distanceBetween(lat1, lon1, lat2, lon2, distance)
            return distance[0]
        }

    }

}
