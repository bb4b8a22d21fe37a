/*
 * Exports the last week of stored location records to a CSV file in the app's external files
 * directory, then shows the file's path. readTriggerMap first reads every measure reason into a
 * map from location id to trigger name. readLocationRows then joins that map onto each location
 * row by _id. exportCsv writes a header and those rows, asks the media scanner to index the file
 * and opens a dialog with the path. All reads and writes happen on the calling thread.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import app.util.DateUtils
import jp.co.welrirel.android.environment.db.contact.LocationAppendix
import jp.co.welrirel.android.environment.db.contact.LocationMeasureReasons
import locationdb.LocationDatabase
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LocationAppendixExporter {


    /**
     * Inverts TRIGGER_IDS so a stored trigger id can be turned back into its name; if two names
     * share an id, the later entry wins.
     */
    private val triggerNames = LocationDatabase.TRIGGER_IDS.entries.associate { (k, v) -> v to k }

    private fun readLocationRows(context: Context): List<String> {
        val locationRows = mutableListOf<String>()

        val triggerMap = readTriggerMap(context)

        val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN)

        // 今日から1週間分位置情報を出力する
        val expire = Calendar.getInstance()
        DateUtils.clearTimeOfDay(expire)
        // The cutoff is midnight seven days ago, so the export covers today plus the seven
        // previous full days.
        expire.add(Calendar.DAY_OF_MONTH, -7)

        // TIME is compared in seconds, matching the ×1000 applied when each row is formatted; for
        // example, a cutoff of 1,700,000,000,000 ms becomes TIME >= 1700000000.
        val selection = "TIME >= " + (expire.timeInMillis / 1000)
        val c =
            context.contentResolver.query(LocationAppendix.JOIN_URI, null, selection, null, null)
        c?.use {
            while (it.moveToNext()) {
                val time = df.format(
                    1000 * c.getLong(c.getColumnIndexOrThrow("TIME")))
                val latitude =
                    c.getDouble(c.getColumnIndexOrThrow("LATITUDE"))
                val longitude =
                    c.getDouble(c.getColumnIndexOrThrow("LONGITUDE"))
                val accuracy = c.getDouble(c.getColumnIndexOrThrow("ACCURACY"))
                val pressure = c.getDouble(c.getColumnIndexOrThrow("pressure"))
                var pressureAltitude = ""
                // Pressure altitude is computed only for a positive reading, using standard
                // atmospheric pressure as the reference; otherwise its column stays empty.
                if (pressure > 0) {
                    pressureAltitude =
                        SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                            pressure.toFloat()).toString()
                }
                val altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"))
                val verticalAccuracy =
                    c.getDouble(c.getColumnIndexOrThrow("vertical_accuracy"))
                // Locations with no recorded measure reason get an empty trigger column.
                val triggerID = triggerMap[c.getLong(c.getColumnIndexOrThrow("_id"))] ?: ""

                val row =
                    "${time},${latitude},${longitude},${accuracy},${pressure},${pressureAltitude},${altitude},${verticalAccuracy},${triggerID}"
                locationRows.add(row)
            }
        }
        return locationRows
    }

    private fun readTriggerMap(context: Context): Map<Long, String> {
        val resolver = context.contentResolver

        val triggerMap = mutableMapOf<Long, String>()
        val cursor = resolver.query(LocationMeasureReasons.URI, null, null, null, null)
        cursor?.use {
            while (it.moveToNext()) {
                val locationId =
                    it.getLong(it.getColumnIndexOrThrow("location_id"))
                val triggerId =
                    it.getInt(it.getColumnIndexOrThrow("trigger_id"))
                // Unknown trigger ids map to an empty name, and a location with several reasons
                // keeps only the last one the cursor returns.
                val triggerName = triggerNames[triggerId] ?: ""
                triggerMap[locationId] = triggerName
            }
        }

        return triggerMap
    }

    /**
     * 端末に保持している位置情報をCSV形式で出力する
     *
     * @param activity
     */
    fun exportCsv(activity: Activity) {
        val rows = readLocationRows(activity)

        // The file name is fixed, so each export overwrites the previous file.
        val s = File(activity.getExternalFilesDir(null).toString() + "/location_appendix.csv")

        val writer = FileWriter(s)

        writer.write("time,latitude,longitude,accuracy,pressure,pressure_altitude,altitude,vertical_accuracy,trigger\n")
        for (r in rows) {
            writer.write("$r\n")
        }
        writer.close()


        val uri = Uri.fromFile(s)
        activity.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setMessage("ファイルを出力しました。\n${s.absolutePath}")
        dialogBuilder.setPositiveButton("OK", null)
        dialogBuilder.create().show()

    }
}
