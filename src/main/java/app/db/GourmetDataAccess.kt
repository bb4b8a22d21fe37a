/*
 * Stores and reads restaurant rows and regional local-food rows through a ContentResolver, along
 * with a per-prefecture update-status table for each of the two kinds. Save methods bulk-insert
 * rows. Readers build SQL selections with bound arguments, and the location searches turn a radius
 * in meters into a latitude/longitude box, then keep only rows whose exact distance from
 * Location.distanceBetween is inside the radius. saveUpdateStatus records a timestamp and expiry
 * per prefecture code, getUpdateTimestamp reads it back, and clearExpired finds expired codes and
 * deletes both their data and their status rows. Restaurant rows are matched by a city_code
 * prefix, while local rows are matched by a prefecture name that CityCodeExplorer resolves from
 * the code.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import app.citycode.CityCodeExplorer
import jp.co.welrirel.android.environment.db.contact.Gourmet
import jp.co.welrirel.android.environment.db.contact.GourmetData
import jp.co.welrirel.android.environment.db.contact.GourmetLocalData

abstract class GourmetDataAccess {

    companion object {

        /**
         * グルメ情報をデータベースに保存します。
         *
         * @param dataList グルメのリスト
         */
        fun saveGourmets(context: Context, dataList: Array<GourmetData>) {
            // Each GourmetData becomes one ContentValues through toContentValues, and all rows go
            // to the provider in a single bulkInsert call; an empty array passes an empty batch.
            val resolver = context.contentResolver
            resolver.bulkInsert(
                Gourmet.URI_GOURMET,
                dataList.map { it.toContentValues() }.toTypedArray()
            )
        }

        //
        // グルメ情報をデータベースから削除します。
        //
        fun deleteGourmets(context: Context, prefCode: String) {
            val resolver = context.contentResolver
            // The LIKE pattern is the code plus a trailing %, so every row whose city_code starts
            // with prefCode is removed; for example "13" matches "13101" but not "01310".
            resolver.delete(Gourmet.URI_GOURMET, "city_code like ?", arrayOf("$prefCode%"))
        }

        //
        // ローカルグルメ情報をデータベースから削除します。
        //
        fun deleteLocalGourmets(context: Context, prefCode: String) {
            val resolver = context.contentResolver
            // Local rows hold a prefecture name rather than a code, so the code is first resolved
            // to its name and rows are then deleted by an exact match on pref.
            val prefName = CityCodeExplorer.getInstance(context).getPrefectureNameByCode(prefCode)
            val selection = "pref = ?"
            resolver.delete(Gourmet.URI_GOURMET_LOCAL, selection, arrayOf(prefName))
        }

        /**
         * Builds one AND-joined selection from whichever filters are given (location box, exact
         * city, city prefix and excluded schemas) and returns the provider cursor; the caller must
         * close it.
         */
        private fun queryGourmetCursor(
            context: Context,
            location: Location? = null,
            prefCode: String? = null,
            cityCode: String? = null,
            range: Float = 50000.0f
        ): Cursor? {
            // conditions and selectionArgs grow in step, so each ? in a condition lines up with
            // the argument added at the same point.
            val conditions = mutableListOf<String>()
            val selectionArgs = mutableListOf<String?>()
            location?.let {
                // 範囲[m]を緯度・経度の差に換算する
                val latInterval = range / 111319.71768607631
                // A degree of longitude shrinks by cos(latitude), so the same radius spans more
                // longitude away from the equator; at latitude 35, cos is about 0.819 and 50000 m
                // gives about 0.548 degrees.
                val lngInterval = range / (Math.cos(it.latitude * Math.PI / 180.0) * 111319.71768607631)
                conditions.add("latitude between ? AND ? AND longitude between ? AND ?")
                // The four bounds are added in the order lat min, lat max, lng min, lng max,
                // matching the order of the ? marks in the BETWEEN condition.
                arrayOf(
                    (it.latitude - latInterval).formatedStr(),
                    (it.latitude + latInterval).formatedStr(),
                    (it.longitude - lngInterval).formatedStr(),
                    (it.longitude + lngInterval).formatedStr()
                ).let { args ->
                    selectionArgs.addAll(args)
                }
            }
            // cityCode takes precedence: when both codes are given, only the exact city match is
            // used and prefCode is ignored.
            if (cityCode != null) {
                conditions.add("city_code == ?")
                selectionArgs.add(cityCode)
            } else if (prefCode != null) {
                conditions.add("city_code like ?")
                selectionArgs.add("$prefCode%")
            }
            // Rows whose schema appears in the blacklist are excluded; one ? is generated per
            // value, so three values give "schema not in (?,?,?)".
            ScrapingBlacklistDao.getBlacklistValues(context, "schema").let {
                // The NOT IN clause is added only when the list has values, since "not in ()" with
                // no placeholders would not be valid SQL.
                if (it.isNotEmpty()) {
                    conditions.add(
                        "schema not in (${
                            (1..it.size).joinToString(",") { "?" }
                        })"
                    )
                    selectionArgs.addAll(it)
                }
            }
            return context.contentResolver.query(
                Gourmet.URI_GOURMET,
                null,
                conditions.joinToString(" AND "),
                selectionArgs.toTypedArray(),
                null
            )
        }

        /**
         * 都道府県コードまたは市区町村コードをもとに保存されているグルメ情報の件数を返します。
         * @param prefCode 都道府県コード
         * @return 保存されている件数を返します。
         */
        fun getGourmetCount(
            context: Context,
            prefCode: String? = null,
            cityCode: String? = null
        ): Int {
            // No location is passed, so no box filter applies and the default range is unused; the
            // count covers the city or prefix match minus blacklisted schemas, and a null cursor
            // gives 0.
            return queryGourmetCursor(context, prefCode = prefCode, cityCode = cityCode)?.use {
                it.count
            } ?: 0
        }

        @JvmStatic
        fun getGourmet(context: Context, _index: Int): GourmetData? {
            val resolver = context.contentResolver
            val selection = "_index=?"
            val selectionArgs = arrayOf(_index.toString())

            // Looks up one row by its _index key; when several rows match, only the first is read.
            resolver.query(Gourmet.URI_GOURMET, null, selection, selectionArgs, null)?.use {
                if (it.moveToFirst()) {
                    // The columns are read in the order of the GourmetData constructor parameters,
                    // so adding or reordering a field there means changing this list to match.
                    return GourmetData(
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
                        it.getStringColumn("price"),
                        it.getDoubleColumn("rank_rate"),
                        it.getIntColumn("review_num"),
                        it.getLongColumn("review_date"),
                        it.getLongColumn("updated_at"),
                        it.getStringColumn("schema"),
                        it.getStringColumn("kind")
                    )
                }
                // A cursor with no rows gives null, the same result as when the provider returns
                // no cursor at all.
                return null
            }
            return null
        }

        /**
         * Returns up to num restaurants of the given genre within range meters, nearest first.
         */
        fun searchNearbyGourmets(
            context: Context,
            location: Location,
            genre: String,
            range: Float,
            num: Int
        ): List<GourmetData> {
            return mutableListOf<GourmetData>().also { list ->
                val gourmets = mutableListOf<distanceGourmet>()
                val latitude = location.latitude
                val longitude = location.longitude
                // 範囲[m]を緯度・経度の差に換算する
                val latInterval = range / 111319.71768607631
                val lngInterval = range / (Math.cos(Math.PI * latitude / 180.0) * 111319.71768607631)
                // Unlike queryGourmetCursor, the bounds are passed with toString, and the
                // blacklist filter is not applied here.
                val selectionArgs = arrayOf(
                    genre,
                    (latitude - latInterval).toString(),
                    (latitude + latInterval).toString(),
                    (longitude - lngInterval).toString(),
                    (longitude + lngInterval).toString()
                )
                // The box is only a coarse prefilter; its corners lie farther away than range, so
                // each row is checked again below by exact distance.
                context.contentResolver.query(
                    Gourmet.URI_GOURMET,
                    null,
                    "genre=? AND (latitude BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ?)",
                    selectionArgs,
                    null
                )?.use {
                    while (it.moveToNext()) {
                        val lat = it.getDoubleColumn("latitude")
                        val lng = it.getDoubleColumn("longitude")
                        val distance = distanceMeters(
                            location.latitude,
                            location.longitude,
                            lat,
                            lng
                        )
                        // The comparison is strict, so a row exactly range meters away is left
                        // out.
                        if (distance < range) {
                            val gourmetData = GourmetData(
                                it.getIntColumn("_index"),
                                it.getStringColumn("name"),
                                it.getStringColumn("read_name"),
                                lat,
                                lng,
                                it.getStringColumn("url"),
                                it.getStringColumn("provider"),
                                it.getStringColumn("city_code"),
                                it.getStringColumn("access"),
                                it.getStringColumn("address"),
                                it.getStringColumn("genre"),
                                it.getStringColumn("desc"),
                                it.getStringColumn("price"),
                                it.getDoubleColumn("rank_rate"),
                                it.getIntColumn("review_num"),
                                it.getLongColumn("review_date"),
                                it.getLongColumn("updated_at"),
                                it.getStringColumn("schema"),
                                it.getStringColumn("kind")
                            )
                            gourmets.add(distanceGourmet(distance, gourmetData))
                        }
                    }
                }
                // Sorted ascending by distance, then the first min(size, num) entries are copied;
                // a num of 0 or less copies nothing.
                val searchList = gourmets.sortedBy { it.distance }
                val maxSize = if (searchList.size < num) searchList.size else num
                for (idx in 0 until maxSize) {
                    list.add(searchList[idx].gourmetData)
                }
            }
        }

        /**
         * 指定位置の座標から[range]m以内のグルメ情報を取得します。
         *
         * @param location 現在地
         * @param range 範囲
         * @param num 件数
         * @return 取得したグルメ情報のリストを返します。
         */
        fun getRecommendedGourmets(
            context: Context,
            location: Location,
            range: Float,
            num: Int
        ): List<GourmetData> {
            val list = mutableListOf<GourmetData>()
            val latitude = location.latitude
            val longitude = location.longitude
            // 範囲[m]を緯度・経度の差に換算する
            val latInterval = range / 111319.71768607631
            val lngInterval = range / (Math.cos(Math.PI * latitude / 180.0) * 111319.71768607631)
            // The argument order must match the ? marks in where: a provider and its rank
            // threshold twice, then the four box bounds.
            val queryArgs = arrayOf(
                "Retty",
                "80",
                "ホットペッパーグルメ",
                "4",
                (latitude - latInterval).toString(),
                (latitude + latInterval).toString(),
                (longitude - lngInterval).toString(),
                (longitude + lngInterval).toString(),
            )
            // Candidates come from two provider/rank_rate thresholds together with the coordinate
            // box; the rows arrive ordered by review_date, newest first.
            val where = "(provider=? AND rank_rate>=?) OR " +
                    "(provider=? AND rank_rate>=?) AND " +
                    "(latitude BETWEEN ? AND ?) AND " +
                    "(longitude BETWEEN ? AND ?)"
            // This local val shadows the context parameter with the ContentResolver, so
            // context.query below is a resolver query.
            val context = context.contentResolver
            context.query(
                Gourmet.URI_GOURMET,
                null,
                where,
                queryArgs,
                "review_date DESC"
            )?.use {
                while (it.moveToNext()) {
                    val lat = it.getDoubleColumn("latitude")
                    val lng = it.getDoubleColumn("longitude")
                    val distance = distanceMeters(
                            location.latitude,
                            location.longitude,
                            lat,
                            lng
                        )
                    // As in searchNearbyGourmets, each row is re-checked by exact distance, and
                    // the review_date order is kept instead of sorting by distance.
                    if (distance < range) {
                        list.add(
                            GourmetData(
                                it.getIntColumn("_index"),
                                it.getStringColumn("name"),
                                it.getStringColumn("read_name"),
                                lat,
                                lng,
                                it.getStringColumn("url"),
                                it.getStringColumn("provider"),
                                it.getStringColumn("city_code"),
                                it.getStringColumn("access"),
                                it.getStringColumn("address"),
                                it.getStringColumn("genre"),
                                it.getStringColumn("desc"),
                                it.getStringColumn("price"),
                                it.getDoubleColumn("rank_rate"),
                                it.getIntColumn("review_num"),
                                it.getLongColumn("review_date"),
                                it.getLongColumn("updated_at"),
                                it.getStringColumn("schema"),
                                it.getStringColumn("kind")
                            )
                        )
                    }
                }
            }
            // When at least num rows passed the filter, only the first num of them (the newest by
            // review_date) are returned.
            return if (list.size >= num) list.subList(0, num) else list
        }

        /**
         * ローカルグルメ情報をデータベースに保存します。
         */
        fun saveLocalGourmets(context: Context, dataList: Array<GourmetLocalData>) {
            // Works like saveGourmets but writes GourmetLocalData rows to the local-food table.
            val resolver = context.contentResolver
            resolver.bulkInsert(
                Gourmet.URI_GOURMET_LOCAL,
                dataList.map { it.toContentValues() }.toTypedArray()
            )
        }

        /**
         * 指定した都道府県のローカルグルメ情報の件数を取得します。
         */
        fun getLocalGourmetCount(context: Context, prefCode: String?): Int {
            // A null prefCode gives 0 without a query; otherwise the code is resolved to a
            // prefecture name and the rows with that pref are counted.
            return prefCode?.let { code ->
                context.contentResolver.query(
                    Gourmet.URI_GOURMET_LOCAL, null,
                    "pref = ?",
                    arrayOf(CityCodeExplorer.getInstance(context).getPrefectureNameByCode(code)),
                    null
                )?.use {
                    it.count
                }
            } ?: 0
        }

        /**
         * 現在地の都道府県のローカルグルメ情報をランク順に取得します。
         */
        @JvmStatic
        fun getLocalGourmets(context: Context, location: Location, limit: Int): List<GourmetLocalData> {
            // The prefecture comes from the city found for the location; if no city or name is
            // found, the returned list stays empty.
            return mutableListOf<GourmetLocalData>().also { list ->
                CityCodeExplorer.getInstance(context).lookupCity(location)?.prefName?.let { prefName ->
                    "rank ${if (limit == -1) "" else " LIMIT $limit"}".let { orderBy ->
                        context.contentResolver.query(
                            Gourmet.URI_GOURMET_LOCAL, null,
                            "pref=? AND rank !=?",
                            arrayOf(prefName, "0"),
                            orderBy
                        )?.use {
                            // Rows whose rank equals "0" are skipped by the selection; the rest
                            // arrive ordered by rank, and with limit 5 the sort order becomes
                            // "rank  LIMIT 5", while -1 leaves no LIMIT.
                            while (it.moveToNext()) {
                                list.add(
                                    GourmetLocalData(
                                        it.getIntColumn("_index"),
                                        it.getStringColumn("name"),
                                        it.getStringColumn("read_name"),
                                        it.getIntColumn("rank"),
                                        it.getStringColumn("detail_url"),
                                        it.getStringColumn("overview"),
                                        it.getStringColumn("detail"),
                                        it.getStringColumn("pref"),
                                        it.getStringColumn("area"),
                                        it.getStringColumn("place"),
                                        it.getStringColumn("url"),
                                        it.getStringColumn("season"),
                                        it.getStringColumn("genre"),
                                        it.getStringColumn("registerer"),
                                        it.getStringColumn("remark"),
                                        it.getStringColumn("provider")
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * kind "Gourmet" selects the restaurant status table and any other string selects the
         * local one, the same rule used by the two methods below.
         */
        fun saveUpdateStatus(context: Context, kind: String, prefCode: String, time: Long, expire: Long) {
            val uri = if (kind == "Gourmet") Gourmet.URI_GOURMET_UPDATE_STATUS
            else Gourmet.URI_GOURMET_LOCAL_UPDATE_STATUS
            val cr = context.contentResolver
            // Deleting before inserting keeps at most one status row per prefCode in the chosen
            // table, each call replacing the previous time and expiry.
            cr.delete(uri, "prefCode=?", arrayOf(prefCode))
            cr.insert(
                uri,
                ContentValues().apply {
                    put("prefCode", prefCode)
                    put("last_update_timestamp", time)
                    put("expire", expire)
                }
            )
        }

        @JvmStatic
        fun getUpdateTimestamp(context: Context, kind: String, prefCode: String): Long {
            val uri = if (kind == "Gourmet") Gourmet.URI_GOURMET_UPDATE_STATUS
            else Gourmet.URI_GOURMET_LOCAL_UPDATE_STATUS
            // Returns last_update_timestamp from the first row for prefCode, or -1 when there is
            // no row or the provider returns no cursor.
            return context.contentResolver.query(
                uri, null,
                "prefCode=?", arrayOf(prefCode), null
            )?.use {
                if (it.count > 0) {
                    // count was checked to be above zero, so this move lands on the first row
                    // before the column is read.
                    it.moveToNext()
                    val col = it.getColumnIndex("last_update_timestamp")
                    it.getLong(col)
                } else {
                    -1L
                }
            } ?: -1L

        }

        /**
         * Status rows whose expire is below now mark prefecture codes whose cached data is
         * removed; for example, with now = 1000, a row with expire 999 is cleared and one with
         * 1000 is kept.
         */
        fun clearExpired(context: Context, kind: String, now: Long) {
            val selectionArgs = arrayOf(now.toString())
            // Codes are gathered first and the deletions run only after the cursor is closed, so
            // no rows are removed while the query is still being read.
            val list = mutableListOf<String>()
            val uri = if (kind == "Gourmet") Gourmet.URI_GOURMET_UPDATE_STATUS
            else Gourmet.URI_GOURMET_LOCAL_UPDATE_STATUS
            context.contentResolver.query(
                uri, null,
                "expire < ?",
                selectionArgs, null
            )?.use {
                while (it.moveToNext()) {
                    val col = it.getColumnIndex("prefCode")
                    list.add(it.getString(col))
                }
            }
            if (list.isEmpty()) return
            // For each expired code, its data rows are deleted first and its status row
            // afterwards, using the matching table for the given kind.
            list.forEach { prefCode ->
                if (kind == "Gourmet") deleteGourmets(context, prefCode)
                else deleteLocalGourmets(context, prefCode)
                context.contentResolver.delete(uri, "prefCode = ?", arrayOf(prefCode))
            }
        }

        /**
         * Location.distanceBetween writes the distance in meters into result[0]; the array starts
         * at Float.MAX_VALUE so that an unwritten value would never pass a distance < range check.
         */
        private fun distanceMeters(
            lat1: Double,
            lng1: Double,
            lat2: Double,
            lng2: Double
        ): Float {
            val result = floatArrayOf(Float.MAX_VALUE)
            Location.distanceBetween(
                lat1,
                lng1,
                lat2,
                lng2,
                result
            )
            return result[0]
        }

        /**
         * Pairs a row with its computed distance so that searchNearbyGourmets can sort by distance
         * and then keep only the GourmetData.
         */
        data class distanceGourmet(
            val distance: Float,
            val gourmetData: GourmetData
        )
    }

}
