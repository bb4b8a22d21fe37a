/*
 * Parses a comma-separated text stream of restaurant records for one prefecture and replaces that
 * prefecture's stored rows. parseAndInsert first deletes the existing rows, then reads line by
 * line. A line whose first field is empty is the header and fills a name-to-position map for the
 * known columns; every other line is read through findColumnValue using that map. A record is kept
 * only when its index, latitude and longitude all parse. Kept records are collected and saved in
 * one call after the whole stream has been read.
 */
package app.download3

import android.content.Context
import app.db.GourmetDataAccess
import app.device2.Logger2
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.HashMap
import jp.co.welrirel.android.environment.db.contact.GourmetData

abstract class GourmetColumns {
    companion object {

        /**
         * The empty name is the record index column. Header columns not in this list are ignored,
         * and a listed column missing from the header reads as an empty string.
         */
        private val columnNames = listOf(
            "",
            "spot_name",
            "spot_pronounce",
            "lat",
            "lng",
            "og_url",
            "og_site_name",
            "CITYCODE",
            "access",
            "address",
            "genre",
            "description",
            "price",
            "rank_rate",
            "review_num",
            "review_date",
            "updated_dt",
            "schema",
            "kind"
        )

        /**
         * Returns "" when the column was not in the header; callers turn that into a null number
         * or empty text.
         */
        private fun findColumnValue(
            columnValues: List<String>,
            columnNames: HashMap<String, Int>,
            columnName: String
        ): String {
            val index: Int? = columnNames[columnName]
            if (index == null) {
                return ""
            }
            return columnValues[index]
        }

        @Throws(IOException::class)
        fun parseAndInsert(
            context: Context,
            prefCode: String,
            inputStreamReader: InputStreamReader
        ) {
            // Deletion runs before parsing, so the prefecture's old rows are gone even when the
            // stream yields no records.
            GourmetDataAccess.deleteGourmets(context, prefCode)
            Logger2.debug("GourmetInsertUtil", "Start parse")
            val locale = java.util.Locale.getDefault()
            // Both formats use the default locale and time zone. SimpleDateFormat is not
            // thread-safe, and these instances are local to this call.
            val dateFormat1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
            val dateFormat2 = SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", locale)
            val columnNameMap = HashMap<String, Int>()
            val gourmetDataList = java.util.ArrayList<GourmetData>()

            // Lines are handled in stream order. A data line seen before any header finds no ""
            // column, so its index reads as empty and it is skipped. For example, 7,"Cafe, Main
            // St",35.6 becomes 7,,35.6 and splits into three fields, with the quoted one empty.
            inputStreamReader.forEachLine {
                // Quoted fields are dropped before splitting on commas
                val lineData = Regex("\".*?\"").replace(it, "").split(",")

                // The header line starts with an empty column name
                if (lineData[0] == "") {
                    val filteredColumnNames = java.util.ArrayList<String>()
                    for (columnName in columnNames) {
                        // Only listed names enter the map, and indexOf takes the first position of
                        // each. A later header line overwrites the earlier positions.
                        if (lineData.contains(columnName)) {
                            filteredColumnNames.add(columnName)
                        }
                    }
                    for (columnName in filteredColumnNames) {
                        columnNameMap.put(columnName, lineData.indexOf(columnName))
                    }
                } else {
                    val gourmetData = GourmetData()

                    val rec_index = findColumnValue(
                        lineData,
                        columnNameMap,
                        ""
                    ).toIntOrNull()
                    // Lines whose index is not an integer are dropped without a log.
                    if (rec_index != null) {
                        gourmetData.index = (rec_index)
                        gourmetData.name = (
                            findColumnValue(
                                lineData,
                                columnNameMap,
                                "spot_name"
                            )
                        )
                        gourmetData.readName = (
                            findColumnValue(
                                lineData,
                                columnNameMap,
                                "spot_pronounce"
                            )
                        )
                        val lat = findColumnValue(
                            lineData,
                            columnNameMap,
                            "lat"
                        ).toDoubleOrNull()
                        // Records without a numeric lat or lng are dropped too.
                        if (lat != null) {
                            gourmetData.latitude = (lat)
                            val lng = findColumnValue(
                                lineData,
                                columnNameMap,
                                "lng"
                            ).toDoubleOrNull()
                            if (lng != null) {
                                gourmetData.longitude = (lng)
                                gourmetData.url = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "og_url"
                                    )
                                )
                                gourmetData.provider = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "og_site_name"
                                    )
                                )
                                gourmetData.cityCode = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "CITYCODE"
                                    )
                                )
                                gourmetData.access = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "access"
                                    )
                                )
                                gourmetData.address = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "address"
                                    )
                                )
                                gourmetData.genre = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "genre"
                                    )
                                )
                                gourmetData.desc = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "description"
                                    )
                                )
                                gourmetData.price = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "price"
                                    )
                                )
                                val rankRate = findColumnValue(
                                    lineData,
                                    columnNameMap,
                                    "rank_rate"
                                ).toDoubleOrNull()
                                // A missing or non-numeric rank_rate stores 0.0.
                                gourmetData.rankRate = (
                                    if (rankRate != null) rankRate.toDouble() else 0.0
                                )
                                val reviewNum = findColumnValue(
                                    lineData,
                                    columnNameMap,
                                    "review_num"
                                ).toDoubleOrNull()
                                // review_num is read as a double and truncated, so "12.7" stores
                                // 12 and a missing value stores 0.
                                gourmetData.reviewNum = (
                                    (if (reviewNum != null) reviewNum.toDouble() else 0.0).toInt()
                                )
                                val reviewDateStr = findColumnValue(
                                    lineData,
                                    columnNameMap,
                                    "review_date"
                                )
                                // An empty review_date stores 0, as does a value that does not
                                // match the second date pattern.
                                val date =
                                    if (reviewDateStr == "") null else dateFormat2.parse(
                                        reviewDateStr, java.text.ParsePosition(0)
                                    )
                                // The ParsePosition overload returns null instead of throwing when
                                // the text does not match, and that null becomes 0 here.
                                val reviewDate = if (date != null) date.getTime() else 0L
                                gourmetData.reviewDate = (reviewDate)
                                val updatedDt = findColumnValue(
                                    lineData,
                                    columnNameMap,
                                    "updated_dt"
                                )
                                var updatedAt: Long = 0
                                // Only the first 19 characters are parsed, the length of a
                                // "yyyy-MM-dd HH:mm:ss" value, so trailing fraction or zone text
                                // is ignored. Shorter values store 0.
                                if (updatedDt.length >= 19) {
                                    val substring = updatedDt.substring(0, 19)
                                    // This overload throws ParseException on a prefix that does
                                    // not match, rather than returning null.
                                    val formatDate = dateFormat1.parse(substring)
                                    if (formatDate != null) {
                                        updatedAt = formatDate.getTime()
                                    }
                                }
                                gourmetData.updatedAt = (updatedAt)
                                gourmetData.schema = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "schema"
                                    )
                                )
                                gourmetData.kind = (
                                    findColumnValue(
                                        lineData,
                                        columnNameMap,
                                        "kind"
                                    )
                                )
                                // Only lines that pass every check above reach the list.
                                gourmetDataList.add(gourmetData)
                            }
                        }
                    }
                }
            }
            // This method closes the reader it was given.
            inputStreamReader.close()
            Logger2.debug(
                "GourmetInsertUtil",
                "Finish parse. Insert " + gourmetDataList.size + " records"
            )
            // Rows are saved once, and only when at least one record was kept.
            if (gourmetDataList.isNotEmpty()) {
                GourmetDataAccess.saveGourmets(
                    context,
                    gourmetDataList.toTypedArray<GourmetData>()
                )
            }
        }
    }
}
