/*
 * Holds a visit's times and distance; toString gives the visit's year/month and the distance in
 * metres to two decimals.
 */
package app.db

import java.text.SimpleDateFormat
import java.util.Locale

class SpotVisitEntry(val startTime:Long, val visitTime:Long, var distance:Double) {

    override fun toString(): String {
        val dateText = SimpleDateFormat("yyyy/MM", Locale.JAPAN).format(visitTime)
        val distanceText = String.format("%.2fm", distance)
        return dateText + "    " + distanceText
    }

}
