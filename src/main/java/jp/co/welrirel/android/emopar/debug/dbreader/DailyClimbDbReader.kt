/*
 * Sums upward altitude changes per calendar day from up to 500 recent location records with
 * pressure readings. Each pressure is converted to altitude against standard sea-level pressure,
 * and the code compares consecutive kept records. It adds only positive changes between records at
 * most 30 minutes apart.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import android.hardware.SensorManager
import app.db.LocationDb
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 上がった距離
 */
class DailyClimbDbReader : DbReader {
    override fun getTitle(): String {
        return "[デイリー]上がった距離"
    }

    override fun readItems(context: Context): List<String> {
        // The list is reversed before walking, and each difference is taken between neighbours in
        // this order.
        val items = LocationDb.getLastNLocationAppendix(context, 500).reversed()

        val fmt = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)

        var previousTimestamp = -1L
        var previousAltitude = 0f
        var climbMap = mutableMapOf<String, Float>()

        items.forEach {
            // Readings below 100 hPa are skipped and do not become the comparison baseline.
            if (it.pressure < 100f) return@forEach

            // Seconds are converted to milliseconds for the gap check and date formatting.
            val timestamp = it.timestamp * 1000
            // For example, 1000 hPa gives about 110.9 m.
            val altitude = SensorManager.getAltitude(1013.25f, it.pressure)

            if (previousTimestamp != -1L) {
                if (timestamp - previousTimestamp > TimeUnit.MINUTES.toMillis(30)) {
                    // 30分以上離れている場合は計算に含めない
                } else {
                    // A rise from 100 m to 103 m adds 3 to that day's total; a descent adds
                    // nothing but still becomes the new baseline.
                    val elapsed = altitude - previousAltitude

                    if (elapsed > 0) {
                        val key = fmt.format(timestamp)
                        climbMap[key] = (climbMap[key] ?: 0f) + elapsed
                    }
                }
            }
            previousAltitude = altitude
            previousTimestamp = timestamp
        }

        // The map keeps insertion order, so days appear in the order first met.
        return climbMap.map {
            "${it.key}    %.1fm".format(it.value)
        }
    }

    override fun openItem(context: Context?, index: Int) {
    }
}
