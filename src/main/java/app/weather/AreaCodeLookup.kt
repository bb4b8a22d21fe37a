/*
 * Reads bundled CSV assets to map an area code to its coordinates or name, to pick the nearest
 * area for a location, and to test whether a location lies inside any listed area box. Each public
 * function opens its CSV with openCsv inside use, so the reader is closed, and turns IOException
 * into a fallback: null, the given code, or false. getCityColumn resolves the location to
 * prefecture and metro-city codes, and findNearestArea then chooses among those rows by distance.
 */
package app.weather

import android.content.Context
import android.location.Location
import app.citycode.CityCodeExplorer
import app.device2.Logger2
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import jp.co.welrirel.android.environment.db.data.CityCodeData

/**
 * [WeatherDao] の拡張メソッド群。
 */
abstract class AreaCodeLookup {

    /**
     * areaname, west, east, south, north
     */
    data class AreaInfoData(val name: String, val westLng: Double, val eastLng: Double,
            val southLat: Double, val northLat: Double)

    /**
     * areacode,areaname,lat,lng,prefcode,metacitycode
     */
    data class AreaCodeData(val code: String, val name: String, val lat: Double, val lon: Double)

    companion object {
        // エリアの範囲判定に加える余白 (度)
        private const val NEAR_SPAN: Double = 0.1

        /**
         * 地域コードから経緯度を取得します。
         */
        @JvmStatic
        fun findLocation(context: Context, code: String): Location? {
            // The trailing comma in the prefix makes the first column match exactly, so code "13"
            // does not match a row "130,...". toList reads every matching line before the first
            // one is taken.
            return try {
                openCsv(context, "areacode.csv").use { br ->
                    br.lineSequence()
                        .filter { line -> line.startsWith("${code},") }
                        .mapNotNull {
                            // A row with unparsable coordinates is skipped, so a later row with
                            // the same code can still supply the location.
                            try {
                                val d = it.split(',')
                                Location("Weather").apply {
                                    this.latitude = d[2].toDouble()
                                    this.longitude = d[3].toDouble()
                                }
                            } catch (_: NumberFormatException) {
                                null
                            }
                        }.toList().firstOrNull()
                }
            } catch (e: IOException) {
                null
            }
        }

        /**
         * 地域コードから地域名を取得します。
         */
        @JvmStatic
        fun findAreaName(context: Context, code: String): String {
            return try {
                openCsv(context, "areacode.csv").use { br ->
                    br.lineSequence()
                        .filter { line -> line.startsWith("${code},") }
                        .mapNotNull {
                            // Rows with fewer than two columns give no name; if no row yields one,
                            // the elvis returns the code itself.
                            it.split(',').let { d ->
                                if (d.size >= 2) d[1] else null
                            }
                        }.toList().firstOrNull()
                } ?: code
            } catch (e: IOException) {
                return code
            }
        }

        /**
         * 地域情報を取得します。
         * 都道府県・市区町村コードが取得できない場合は null を返します。
         *      [areacode.csv]
         *
         * @return "AREACODE" を指定すれば地域コード、"AREANAME" を指定すれば地域名を返します。
         */
        @JvmStatic
        fun getCityColumn(context: Context, base: Location, columnName: String): String? {
            val cityCode: CityCodeData? = CityCodeExplorer.getInstance(context).lookupCity(base)
            return if (cityCode == null) {
                null
            } else try {
                openCsv(context, "areacode.csv").use { br ->
                    findNearestArea(br, cityCode.prefCode.toInt(), cityCode.metaCityCode.toInt(), base, columnName)
                }
            } catch (e: IOException) {
                null
            } catch (e: NumberFormatException) {
                null
            }
        }

        /**
         * 対象となるCSVに対象の経緯度が存在しない場合は false を返します。
         * areainfo.csv
         */
        @JvmStatic
        fun hasAreaInfo(context: Context, base: Location): Boolean {
            return try {
                openCsv(context, "areainfo.csv").use { br ->
                    val areaInfo = br.lineSequence().mapNotNull { line ->
                        try {
                            line.split(',').let { col ->
                                AreaInfoData(col[0], col[1].toDouble(), col[2].toDouble(),
                                        col[3].toDouble(), col[4].toDouble())
                            }
                        } catch (_: NumberFormatException) {
                            // Rows with non-numeric bounds are dropped. Each kept box is widened
                            // by NEAR_SPAN on every side, so with west 139.5 and east 140.0, a
                            // longitude of 139.45 still counts.
                            null
                        }
                    }.filter { area ->
                        base.longitude >= area.westLng - NEAR_SPAN && base.longitude <= area.eastLng + NEAR_SPAN &&
                            base.latitude >= area.southLat - NEAR_SPAN && base.latitude <= area.northLat + NEAR_SPAN
                    }.toList()
                    // Every matching box is collected and logged before the result is decided.
                    areaInfo.forEach { Logger2.debug("WeatherDaoExt", "AreaInfo: ${it}") }
                    areaInfo.isNotEmpty()
                }
            } catch (e: IOException) {
                return false
            }
        }

        /**
         * [br] から、[prefCode] でかつ [metaCityCode] のうち、[base] から最も近いものを取得します。
         * areacode.csv
         */
        private fun findNearestArea(br: BufferedReader, prefCode: Int, metaCityCode: Int, base: Location,
                columnName: String): String? {
            // Lines are split on plain commas with no quoting, and column 4 is compared to the
            // decimal text of prefCode.
            val areas = br.lineSequence().map { it.split(',') }.filter { it[4] == "${prefCode}" }.toList().let { areas ->
                // メタ市区町村コードが対象と一致しているものを探す
                val meta = areas.filter { it[5] == "${metaCityCode}" }
                // If no row in the prefecture shares the metro-city code, all rows of the
                // prefecture become candidates.
                if (meta.isNotEmpty()) meta else areas
            }
            // ifEmpty returns null from the function when no candidate has parseable coordinates.
            // minByOrNull therefore receives a non-empty list, and the !! below never meets null.
            val nearestArea = areas.mapNotNull { area ->
                try {
                    AreaCodeData(area[0], area[1], area[2].toDouble(), area[3].toDouble())
                } catch (_: NumberFormatException) { null }
            }.ifEmpty { return null }.minByOrNull { area ->
                area.distanceTo(base)
            }
            Logger2.debug("WeatherDaoExt", "nearestArea->$nearestArea")
            // Any columnName other than these two gives null, even when an area was found.
            return when (columnName) {
                "AREACODE" -> nearestArea!!.code
                "AREANAME" -> nearestArea!!.name
                else -> null
            }
        }

        private fun AreaCodeData.distanceTo(location: Location): Float {
            // distanceBetween writes the distance in metres into slot 0, and only that slot is
            // read, so one element is enough.
            return FloatArray(1).apply {
                Location.distanceBetween(location.latitude, location.longitude, lat, lon, this)
            }[0]
        }

        private fun openCsv(context: Context, csv: String): BufferedReader {
            // The caller owns the returned reader and must close it.
            val ins = context.resources.assets.open(csv)
            return BufferedReader(InputStreamReader(ins, Charsets.UTF_8), 8192)
        }
    }
}
