/*
 * Keeps counts for one route whose key joins start and end with an underscore, tallying each
 * recorded transfer string and listing start, most frequent transfer and end.
 */
package app.route

import android.text.TextUtils

class RouteRecord(private val routeKey: String, val sequence: Int) {

    companion object

    var transferCount: Int = 0

    private val startName: String
    private val endName: String
    private val transferCounts: MutableMap<String, Int> = LinkedHashMap()

    init {
        val names = routeKey.split("_")
        startName = names[0]
        // A key with no underscore leaves the end name empty.
        endName = if (names.size < 2) "" else names[1]
    }

    fun recordTransfer(transfer: String) {
        transferCount++
        val value = if (transferCounts.containsKey(transfer)) transferCounts[transfer] else 0
        if (value != null) {
            transferCounts[transfer] = value + 1
        }
    }

    fun getRouteNames(): List<String> {
        val ret: MutableList<String> = ArrayList()
        ret.add(startName)

        // On tied counts the earliest-recorded transfer wins, because the map keeps insertion
        // order.
        val maxKey = transferCounts.maxByOrNull { it.value }?.key ?: ""

        if (!TextUtils.isEmpty(maxKey)) {
            for (stopName in maxKey.split("_")) {
                ret.add(stopName)
            }
        }
        ret.add(endName)

        return ret
    }

}
