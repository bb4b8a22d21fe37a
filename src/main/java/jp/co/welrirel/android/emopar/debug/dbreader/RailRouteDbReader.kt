/*
 * Lists every route from RailRouteDao as one debug string. Each string has a status and timestamp
 * header followed by one line per line section. Opening an entry does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.RailRouteDao
import java.text.SimpleDateFormat
import java.util.Locale

class RailRouteDbReader : DbReader {

    override fun readItems(pContext: Context?): MutableList<String> {
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

        return mutableListOf<String>().apply {
            // pContext!! throws if the method is called with null. Each section appends
            // "ride-getOff[line]:rescueCode", so a route with two sections becomes three lines.
            RailRouteDao.getAllRoutes(pContext!!).forEach { route ->
                var out = "Status:${route.status}   Time:${sdf.format(route.timestamp)}"
                route.lineSections.forEach { section ->
                    out += "\n${section.rideStation}-${section.getOffStation}[${section.line}]:${section.rescueCode}"
                }
                add(out)
            }
        }
    }

    override fun openItem(pContext: Context?, index: Int) {
        // do nothing
    }

    override fun getTitle(): String {
        return "よく使う路線"
    }
}
