/*
 * Stores rail routes through the content provider in two tables: a route row holding a
 * comma-separated list of line-section row ids plus a timestamp and status, and one row per line
 * section. Writes first insert each section and record the returned ids in the route's line_ids
 * column; reads load the sections back from that column with an IN query. Most public methods hold
 * one shared lock so that a route and its sections are written or read together. Replacing or
 * deleting a route first removes its old section rows. Routes with status 5 are left out of the
 * active list, and their sections do not feed the rescue-code set.
 */
package app.db

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import app.device2.Logger2
import jp.co.welrirel.android.environment.db.data.LineSection
import jp.co.welrirel.android.environment.db.data.RailLineRoute
import jp.co.welrirel.android.environment.db.data.RailRoute

abstract class RailRouteDao {

    companion object {
        /**
         * Shared monitor for the synchronized methods. replaceRoute and deleteRoute call getRoute
         * while already holding it, which works because JVM monitors are reentrant.
         */
        private val lock = Any()

        @JvmStatic
        fun insertRoute(
            context: Context,
            lineSectionList: ArrayList<LineSection>,
            status: Int
        ): Long = synchronized(lock) {
            // Sections are inserted one by one before the route row, and their ids in list order
            // become line_ids; ids 7, 8 and 9 give "7,8,9", and an empty list gives an empty
            // string.
            val lineSectionIdList = lineSectionList.map { insertLineSection(context, it) }
            val lineIds = lineSectionIdList.joinToString(separator = ",")
            val values = ContentValues().apply {
                put("line_ids", lineIds)
                // Creation time in epoch milliseconds.
                put("timestamp", System.currentTimeMillis())
                put("status", status)
            }
            // parseId takes the trailing numeric segment of the returned row URI as the new route
            // id.
            return ContentUris.parseId(
                context.contentResolver.insert(RailRoute.URI_ROUTE, values)
            )
        }

        @JvmStatic
        fun updateRouteStatus(context: Context, routeId: Long, status: Int): Int {
            // A status outside 0 through 5 is rejected without touching the provider, and the
            // method returns 0 as if no row matched.
            if (status !in 0..5) return 0
            val values = ContentValues()
            values.put("status", status)
            val selectionArgs = arrayOf(routeId.toString())
            // Returns the row count the provider reports for the update. This method does not take
            // the lock.
            return context.contentResolver.update(
                RailRoute.URI_ROUTE, values, "_id=?", selectionArgs
            )
        }

        @JvmStatic
        fun replaceRoute(
            context: Context,
            routeId: Long,
            lineSectionList: ArrayList<LineSection>
        ): Int = synchronized(lock) {
            // An unknown route id returns 0 before any section is touched.
            val oldRoute = getRoute(context, routeId) ?: return 0
            // Old sections are deleted first so that no section rows are left without a route. The
            // new sections are then inserted and line_ids is rewritten, while timestamp and status
            // keep their values.
            for (section in oldRoute.lineSections) {
                deleteLineSection(context, section.id)
            }
            val lineSectionIdList = lineSectionList.map { insertLineSection(context, it) }
            val lineIds = lineSectionIdList.joinToString(separator = ",")
            val values = ContentValues().apply {
                put("line_ids", lineIds)
            }
            val selectionArgs = arrayOf(routeId.toString())
            return context.contentResolver.update(
                RailRoute.URI_ROUTE, values, "_id=?", selectionArgs
            )
        }

        @JvmStatic
        fun deleteRoute(context: Context, routeId: Long): Int = synchronized(lock) {
            // The route is looked up to learn its section ids; those sections are deleted, then
            // the route row itself, and the count of deleted route rows is returned.
            val route = getRoute(context, routeId) ?: return 0
            for (section in route.lineSections) {
                deleteLineSection(context, section.id)
            }
            val selectionArgs = arrayOf(routeId.toString())
            return context.contentResolver.delete(
                RailRoute.URI_ROUTE, "_id=?", selectionArgs
            )
        }

        /**
         * status が 5 以外のルートを取得する.
         */
        @JvmStatic
        fun getActiveRoutes(context: Context): ArrayList<RailLineRoute> = synchronized(lock) {
            // Matches every route row whose status is not 5.
            val selectionArgs = arrayOf("5")
            val cursor = context.contentResolver.query(
                RailRoute.URI_ROUTE,
                null,
                "status!=?",
                selectionArgs,
                null
            )
            val list = ArrayList<RailLineRoute>()
            // Each row becomes a RailLineRoute whose sections come from queryLineSections, so one
            // extra query runs per route.
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val ids = cursor.getString(cursor.getColumnIndex("line_ids"))
                val lineSections = queryLineSections(context, ids!!)
                val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
                val status = cursor.getInt(cursor.getColumnIndex("status"))
                list += RailLineRoute(id, lineSections, timestamp, status)
            }
            cursor.close()
            return list
        }

        @JvmStatic
        fun getAllRoutes(context: Context): ArrayList<RailLineRoute> = synchronized(lock) {
            // With no selection or arguments, every route row is read regardless of status.
            val cursor = context.contentResolver.query(
                RailRoute.URI_ROUTE, null, null, null, null
            )
            val list = ArrayList<RailLineRoute>()
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val ids = cursor.getString(cursor.getColumnIndex("line_ids"))
                val lineSections = queryLineSections(context, ids!!)
                val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
                val status = cursor.getInt(cursor.getColumnIndex("status"))
                list += RailLineRoute(id, lineSections, timestamp, status)
            }
            cursor.close()
            return list
        }

        @JvmStatic
        fun getRoute(context: Context, routeId: Long): RailLineRoute? = synchronized(lock) {
            val selectionArgs = arrayOf(routeId.toString())
            val cursor = context.contentResolver.query(
                RailRoute.URI_ROUTE, null, "_id=?", selectionArgs, null
            )
            var route: RailLineRoute? = null
            // Only the first matching row is used; null is returned when no row has this id.
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val ids = cursor.getString(cursor.getColumnIndex("line_ids"))
                val lineSections = queryLineSections(context, ids!!)
                val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
                val status = cursor.getInt(cursor.getColumnIndex("status"))
                route = RailLineRoute(id, lineSections, timestamp, status)
            }
            cursor.close()
            return route
        }

        /**
         * status が 5 のルートに含まれない区間の rescue_code を集めて返す.
         */
        fun getAvailableRescueCodes(context: Context): Set<String>? = synchronized(lock) {
            val projection = arrayOf(
                "_id",
                "rescue_code"
            )
            // Null is returned only when the section query itself returns null; otherwise the
            // result is a set that may be empty.
            context.contentResolver.query(
                RailRoute.URI_LINE_SECTION, projection, null, null, null
            )?.let { allCursor ->
                val selectionArgs = arrayOf("5")
                val routeCursor = context.contentResolver.query(
                    RailRoute.URI_ROUTE,
                    arrayOf("line_ids"),
                    "status=?",
                    selectionArgs,
                    null
                )
                // Collects, as strings, the section ids of every route with status 5 by splitting
                // their line_ids.
                val usedSectionSet = mutableSetOf<String>()
                while (routeCursor.moveToNext()) {
                    val ids = routeCursor.getString(
                        routeCursor.getColumnIndex("line_ids")
                    )
                    // A route with no sections stores an empty line_ids and is skipped.
                    if (ids != "") {
                        ids!!.split(',').forEach { usedSectionSet += it }
                    }
                }
                routeCursor.close()

                val resultSet = mutableSetOf<String>()
                // A section contributes its codes only if it has a rescue code and is not in the
                // used set. Its _id string is compared with the split line_ids entries, so section
                // 8 is left out when a status-5 route has "7,8,9". A rescue_code of "A,B" adds
                // both "A" and "B", and the set drops duplicates across sections.
                while (allCursor.moveToNext()) {
                    val rescueCodeString = allCursor.getString(
                        allCursor.getColumnIndex("rescue_code")
                    )
                    if (rescueCodeString != "") {
                        val lineSectionId = allCursor.getString(
                            allCursor.getColumnIndex("_id")
                        )
                        if (!usedSectionSet.contains(lineSectionId)) {
                            rescueCodeString!!.split(',').forEach { resultSet += it }
                        }
                    }
                }
                allCursor.close()
                return resultSet
            }
            return null
        }

        /**
         * status が 1 のルートをすべて status 2 に更新する.
         */
        @JvmStatic
        fun markRoutesCompleted(context: Context): Int {
            // Moves every route with status 1 to status 2 in one update and returns how many rows
            // changed. This call does not take the lock.
            val values = ContentValues()
            values.put("status", 2)
            val selectionArgs = arrayOf("1")
            return context.contentResolver.update(
                RailRoute.URI_ROUTE, values, "status=?", selectionArgs
            )
        }

        /**
         * Copies the nine LineSection fields into columns and returns the new row id parsed from
         * the insert URI. It takes no lock of its own and is called from insertRoute and
         * replaceRoute, which already hold it.
         */
        private fun insertLineSection(context: Context, section: LineSection): Long {
            val values = ContentValues().apply {
                put("ride_station_id", section.rideStation)
                put("ride_station_code", section.rideStationCode)
                put("get_off_station_id", section.getOffStation)
                put("get_off_station_code", section.getOffStationCode)
                put("line_name", section.line)
                put("line_color", section.lineColor)
                put("rescue_code", section.rescueCode)
                put("rescue_name", section.rescueName)
                put("read_name", section.readName)
            }
            val sectionUri = context.contentResolver.insert(RailRoute.URI_LINE_SECTION, values)
            // Debug trace of each inserted section with its resulting row URI.
            Logger2.debug(
                "RailRouteDao",
                "insertLineSection ${section.rideStation} ${section.getOffStation} ${section.line} $sectionUri"
            )
            return ContentUris.parseId(sectionUri)
        }

        private fun queryLineSections(context: Context, ids: String): ArrayList<LineSection> {
            // The stored comma list is placed directly in an IN clause, so "7,8,9" becomes "_id IN
            // (7,8,9)". With no sort order, rows come back in the provider's order, not the order
            // of the list.
            val selection = "_id IN (" + ids + ")"
            val cursor = context.contentResolver.query(
                RailRoute.URI_LINE_SECTION, null, selection, null, null
            )
            val lineSections = ArrayList<LineSection>()
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val rideStation = cursor.getString(cursor.getColumnIndex("ride_station_id"))
                val rideStationCode = cursor.getString(cursor.getColumnIndex("ride_station_code"))
                val getOffStation = cursor.getString(cursor.getColumnIndex("get_off_station_id"))
                val getOffCode = cursor.getString(cursor.getColumnIndex("get_off_station_code"))
                val lineName = cursor.getString(cursor.getColumnIndex("line_name"))
                val lineColor = cursor.getString(cursor.getColumnIndex("line_color"))
                val rescueCode = cursor.getString(cursor.getColumnIndex("rescue_code"))
                val rescueName = cursor.getString(cursor.getColumnIndex("rescue_name"))
                val readName = cursor.getString(cursor.getColumnIndex("read_name"))
                // Every text column must be non-null here, because a null value throws
                // NullPointerException.
                lineSections += LineSection(
                    id, rideStation!!, rideStationCode!!, getOffStation!!, getOffCode!!,
                    lineName!!, lineColor!!, rescueCode!!, rescueName!!, readName!!
                )
            }
            cursor.close()
            return lineSections
        }

        /**
         * Deletes one section row by id and returns the deleted count; callers hold the lock.
         */
        private fun deleteLineSection(context: Context, id: Long): Int {
            val selectionArgs = arrayOf(id.toString())
            return context.contentResolver.delete(
                RailRoute.URI_LINE_SECTION, "_id=?", selectionArgs
            )
        }
    }

}
