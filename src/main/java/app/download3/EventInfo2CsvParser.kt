/*
 * Turns one prefecture's event CSV, read line by line, into EventInfo2Data records and replaces
 * that prefecture's stored events with them. A header line, recognised by "index" in its second
 * field, fills a column-name-to-position map that every later data line is read through with
 * getValue, so the header must come before the data lines. A data line is skipped when its index
 * is not an integer or its lat or lng is not a number. Dates become epoch milliseconds, and the
 * embedding columns from "0" to "767" are joined back into one comma string. Only after the whole
 * reader is consumed and closed does it delete and insert through repository.
 */
package app.download3

import android.content.Context
import app.db.repository
import app.device2.Logger2
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds no instance state; all work goes through its companion, so callers use the class name
 * directly.
 */
abstract class EventInfo2CsvParser {
    companion object ParserCompanion
    {
        //CSVの各カラムを定義
        private val columnNames: List<String> =
            listOf(
                "index",
                "address",
                "date",
                "description",
                "event_name",
                "event_pronounce",
                "genre",
                "preword_genre",
                "genre_speech",
                "lat",
                "lng",
                "og_image",
                "og_site_name",
                "schema",
                "url",
                "period_end",
                "period_start",
                "place",
                "preword_place",
                "CITYCODE",
                "city_name",
                "city_pronounce",
                "town_name",
                "town_pronounce",
                "duplicate_indexes",
                "expire",
                "0",
                "767" //0~767の768個
            )

        /**
         * 値を取得
         */
        fun getValue(
            values: List<String>,
            valuePositions: HashMap<String, Int>,
            columnName: String
        ): String {
            // Public entry for column lookup; it gives the same result as lookupValue, so a column
            // absent from the header yields an empty string rather than an error.
            return lookupValue(values, valuePositions, columnName)
        }
        /**
         * 該当項目の値を取得
         */

        private fun lookupValue(
            values: List<String>,
            valuePositions: HashMap<String, Int>,
            columnName: String
        ): String {
            val index = valuePositions.get(columnName)
            return if (index == null) "" else values.get(index)
        }

        /**
         * インポート実行
         */
        fun importEvents(context: Context, prefCode: String, isr:InputStreamReader) {
            // The file replaces the prefecture's stored events completely; an empty file leaves
            // none.
            Logger2.debug("EventInfo2InsertUtil", "Start parse")
            // One formatter serves all three date columns and parses in the device's default time
            // zone, so period and expire milliseconds mark local midnight.
            val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            // Shared across lines: the header fills it and every data line after it reads it.
            // Before any header it is empty, so each lookup gives "" and the index check skips the
            // line.
            val valuePositions = HashMap<String, Int>()
            val dataList = ArrayList<EventInfo2Data>()
            isr.forEachLine {
                row ->
                //ダブルクォートで囲まれた部分は削除
                val line = row.replace("\".*?\"".toRegex(), "")
                val values: List<String> = line.split(",")
                //ヘッダーの取り込み
                if(values.get(1) == "index") {
                    //position作成
                    val findPairs = columnNames
                        .filter { values.contains(it) }

                    // Only names in columnNames get positions, and indexOf takes the first
                    // occurrence, so a header name that appears twice maps to its leftmost column.
                    findPairs.forEach {
                        valuePositions[it] = values.indexOf(it)
                    }
                    // The header itself produces no record.
                    return@forEachLine
                }

                val eventInfo2Data = EventInfo2Data()
                val eventId = getValue(values, valuePositions, "index")
                    .toIntOrNull()
                // An index that is not a whole number, including an empty one, marks the line as
                // not a data row.
                if(eventId == null) return@forEachLine
                eventInfo2Data.index = (eventId)
                eventInfo2Data.address = (getValue(values, valuePositions, "address"))
                eventInfo2Data.date = (getValue(values, valuePositions, "date"))
                eventInfo2Data.desc = (getValue(values, valuePositions, "description"))
                eventInfo2Data.name = (getValue(values, valuePositions, "event_name"))
                eventInfo2Data.read_name = (getValue(values, valuePositions, "event_pronounce"))

                eventInfo2Data.genre = (getValue(values, valuePositions, "genre"))
                eventInfo2Data.preword_genre = (getValue(values, valuePositions, "preword_genre"))
                eventInfo2Data.genre_speak = (getValue(values, valuePositions, "genre_speech"))

                //緯度経度がないデータはスキップ
                val latitude = getValue(values, valuePositions, "lat").toDoubleOrNull()
                    ?: return@forEachLine
                eventInfo2Data.latitude = (latitude)
                val longitude = getValue(values, valuePositions, "lng").toDoubleOrNull()
                    ?: return@forEachLine
                eventInfo2Data.longitude = (longitude)

                eventInfo2Data.imageUrl = (getValue(values, valuePositions, "og_image"))
                eventInfo2Data.provider = (getValue(values, valuePositions, "og_site_name"))
                eventInfo2Data.schema = (getValue(values, valuePositions, "schema"))
                eventInfo2Data.url = (getValue(values, valuePositions, "url"))

                //日付はミリ秒に変換
                eventInfo2Data.period_end = (
                    simpleDateFormat.parse(
                        getValue(
                            values,
                            valuePositions,
                            "period_end"
                        )
                    )!!.time
                )
                eventInfo2Data.period_start = (
                    simpleDateFormat.parse(
                        getValue(
                            values,
                            valuePositions,
                            "period_start"
                        )
                    )!!.time
                )

                eventInfo2Data.place = (getValue(values, valuePositions, "place"))
                eventInfo2Data.preword_place = (getValue(values, valuePositions, "preword_place"))
                eventInfo2Data.city_code = (getValue(values, valuePositions, "CITYCODE"))
                eventInfo2Data.city_name = (getValue(values, valuePositions, "city_name"))
                eventInfo2Data.city_name_pronounce = (getValue(values, valuePositions, "city_pronounce"))
                eventInfo2Data.town_name = (getValue(values, valuePositions, "town_name"))
                eventInfo2Data.town_name_pronounce = (getValue(values, valuePositions, "town_pronounce"))
                eventInfo2Data.duplicate = (getValue(values, valuePositions, "duplicate_indexes"))
                eventInfo2Data.expire = (
                    simpleDateFormat.parse(
                        getValue(
                            values,
                            valuePositions,
                            "expire"
                        )
                    )!!.time
                )

                //0~767
                val embedding: MutableList<String> = ArrayList()
                // If a marker column is missing from the header, its position defaults to 0. With
                // "0" at position 30 and "767" at 797, the loop copies the 768 fields from 30
                // through 797. With both missing it takes only values[0], and with just "767"
                // missing the range is empty.
                val startIndex = valuePositions["0"] ?: 0
                val endIndex = valuePositions["767"] ?: 0
                //768個から +1づつ抜き出し
                for (i in startIndex..endIndex) {
                    embedding.add(values[i])
                }
                eventInfo2Data.embedding = (embedding.joinToString(","))
                dataList.add(eventInfo2Data)
            }
            // Closing here means the caller's reader cannot be used again after this call.
            isr.close()

            //都道府県内のデータを削除
            repository.deleteByPrefecture(context, prefCode)
            // Rows are deleted and inserted only after the whole file parses, so a line that throws
            // stores nothing from this file and keeps the stored events.
            if(dataList.isNotEmpty()) {
                repository.insertEvents(context, dataList.toTypedArray<EventInfo2Data>())
            }
        }

    }

}
