/*
 * Infers a frequently travelled rail route from the last 30 days of recorded boarding and
 * alighting events and stores it when no rail route is stored yet. When stopped with no stored
 * route, it sets an alarm whose broadcast reaches the receiver registered in onCatcherStart, which
 * runs estimateRailRoute on a worker thread. That method groups events into legs and pairs
 * outbound and return legs in buildRouteMap. It then picks the route seen most often and resolves
 * station codes and a route through two chained downloads. Finally it inserts the route and
 * dispatches a RailRoute event.
 */
package jp.co.welrirel.android.environment.catcher.railroute

import app.download2.TriggerTimes
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.provider.BaseColumns
import app.db.GetOnOffStore
import app.db.HomesDao
import app.db.RailRouteDao
import app.download3.SearchRouteDownload
import app.download3.SearchStationDownload
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService
import jp.co.welrirel.android.environment.catcher.AbstractCatcher
import jp.co.welrirel.android.environment.db.data.EkitanDef
import jp.co.welrirel.android.environment.db.data.GetOnOffData
import jp.co.welrirel.android.environment.db.data.RailLineRoute
import kotlin.concurrent.thread
import app.citycode.LandmarkExplorer
import app.environment.listener.StartStopListener
import app.device2.AccessLog
import app.device2.Logger2
import app.route.RailRoute2
import app.route.RouteRecord
import app.util.AlarmScheduler

class RailRouteCatcher : AbstractCatcher(), StartStopListener {

    /**
     * Obtained in onCatcherStart and used by scheduleAlarm and cancelAlarm.
     */
    private var alarmManager: AlarmManager? = null

    /**
     * Kept so the next scheduleAlarm can cancel the previous pending broadcast before setting a
     * new one; cleared once cancelled.
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * Held so onCatcherStop can unregister exactly the receiver that onCatcherStart registered.
     */
    private var routeReceiver: BroadcastReceiver? = null

    override fun onStart() {
    }

    override fun onCatcherStart(): Int {
        val manager =
            super.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        this.alarmManager = manager

        // The PendingIntent in scheduleAlarm uses the same action string, so a fired alarm reaches
        // this receiver.
        val filter = IntentFilter("jp.co.welrirel.android.emopar.intent.action.alarm.rail")
        this.routeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == "jp.co.welrirel.android.emopar.intent.action.alarm.rail") {
                    // estimateRailRoute reads the database and starts downloads, so it runs off
                    // the thread that delivers the broadcast.
                    thread { this@RailRouteCatcher.estimateRailRoute() }
                }
            }
        }
        // Not exported, so broadcasts from other apps are not delivered here; the app's own alarm
        // broadcast still is.
        super.context.registerReceiver(routeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        sensor.unregisterAll(this, Handler())
        return super.onCatcherStart()
    }

    override fun onCatcherStop(): Int {
        sensor.stopAllCatchers(this)
        routeReceiver?.let { super.context.unregisterReceiver(it) }
        // Clearing the field makes a second stop skip unregistering, since the let block no longer
        // runs.
        routeReceiver = null
        return super.onCatcherStop()
    }

    /**
     * Links the two points to home and office in either direction and returns the smaller sum. A
     * distance counts only when strictly between 0 and 3000. Example: from is 500 from home and to
     * is 800 from office, giving 1300; if to is 400 from home and from is 500 from office, the
     * reverse sum 900 replaces it. With no pairing the result stays 10000000.
     */
    private fun minRouteDistance(from: Location, to: Location): Int {
        val context = super.context
        val distToHomeFrom = HomesDao.getHomeDistance(context, from)
        val distToOfficeTo = HomesDao.getOfficeDistance(context, to)
        val distToHomeTo = HomesDao.getHomeDistance(context, to)
        val distToOfficeFrom = HomesDao.getOfficeDistance(context, from)

        // 10000000 stands for no route between home and office
        var routeDistance = 10000000
        if (distToHomeFrom > 0f && distToHomeFrom < 3000f &&
            distToOfficeTo > 0f && distToOfficeTo < 3000f
        ) {
            // toInt truncates the float sum toward zero.
            routeDistance = (distToHomeFrom + distToOfficeTo).toInt()
        }
        if (distToHomeTo > 0f && distToHomeTo < 3000f &&
            distToOfficeFrom > 0f && distToOfficeFrom < 3000f
        ) {
            val reverseDistance = distToHomeTo + distToOfficeFrom
            if (routeDistance > reverseDistance) {
                routeDistance = reverseDistance.toInt()
            }
        }
        return routeDistance
    }

    /**
     * Walks the legs in order, keyed by the route name each counted leg builds. A leg that forms a
     * round trip with the one before it counts both legs. Otherwise the earlier leg is counted
     * alone after its first stop is tied to the nearest landmark. Each record collects transfers
     * from the legs whose route name matches its key.
     */
    private fun buildRouteMap(legList: ArrayList<RailRoute2>): HashMap<String, RouteRecord> {
        val routeMap = HashMap<String, RouteRecord>()

        var previousLeg: RailRoute2? = null
        for (leg in legList) {
            if (previousLeg != null) {
                val previousFromLocation = previousLeg.firstLocation
                val previousToLocation = previousLeg.lastLocation
                val currentFromLocation = leg.firstLocation
                val currentToLocation = leg.lastLocation

                // The current leg runs back from where the previous leg ended to where it started
                val isNearPreviousOrigin =
                    currentToLocation.distanceTo(previousFromLocation) < 10000f
                val isNearPreviousDestination =
                    previousToLocation.distanceTo(currentFromLocation) < 10000f

                // Both ends must be within 10000 of the previous leg's opposite ends for the pair
                // to count as a round trip.
                if (isNearPreviousOrigin && isNearPreviousDestination) {
                    val currentLandmarkId = leg.lastStop?.landmarkID
                    val previousLandmarkId = previousLeg.lastStop?.landmarkID
                    // Only pairs whose end stops carry different landmarks count. Each leg's first
                    // stop then takes the landmark of the other leg's last stop, so both legs
                    // share the same two endpoints.
                    if (currentLandmarkId != previousLandmarkId) {
                        previousLeg.firstStop?.setLandmarkID(currentLandmarkId)
                        leg.firstStop?.setLandmarkID(previousLeg.lastStop?.landmarkID)

                        val routeNames = previousLeg.buildRouteName()
                        Logger2.debug("RailRouteCatcher", "Route detected $previousLeg")
                        if (routeNames != null) {
                            if (!routeMap.containsKey(routeNames)) {
                                val listDistance =
                                    minRouteDistance(previousToLocation, currentToLocation)
                                routeMap[routeNames] = RouteRecord(routeNames, listDistance)
                            }
                            // A round trip adds two transfers to the record, one per leg.
                            routeMap[routeNames]!!.recordTransfer(leg.buildStationNames())
                            routeMap[routeNames]!!.recordTransfer(previousLeg.buildStationNames())
                        }
                        // Both legs are used up by the pair
                        previousLeg = null
                        // continue skips the assignment at the loop end, so the current leg is not
                        // paired again and the following leg starts a new comparison.
                        continue
                    }
                }

                // Reached for a leg that did not pair with its successor; its origin is matched to
                // the landmark findNearestLandmark returns for "1" and 10000.
                val firstStop = previousLeg.firstStop!!
                val previousOrigin = previousLeg.firstLocation
                val nearestLandmark = LandmarkExplorer(
                    super.context
                ).findNearestLandmark(previousOrigin, "1", 10000)
                // Legs with no landmark or no route name are not recorded but still become
                // previousLeg for the next comparison.
                if (nearestLandmark == null) {
                    previousLeg = leg
                    continue
                }
                firstStop.setLandmarkID(nearestLandmark.landmarkId)
                val routeNames = previousLeg.buildRouteName()
                if (routeNames == null) {
                    previousLeg = leg
                    continue
                }
                if (!routeMap.containsKey(routeNames)) {
                    val distance = minRouteDistance(previousToLocation, nearestLandmark.location)
                    routeMap[routeNames] = RouteRecord(routeNames, distance)
                }
                routeMap[routeNames]!!.recordTransfer(previousLeg.buildStationNames())
            }
            previousLeg = leg
        }

        // Boosts records whose value is below the no-pairing result 10000000 and that have at
        // least 4 transfers. For example, 4 becomes 6, and 5 becomes 7 because 7.5 is truncated.
        for (routeRecord in routeMap.values) {
            if (routeRecord.sequence < 10000000 && routeRecord.transferCount >= 4) {
                routeRecord.transferCount = (routeRecord.transferCount * 1.5).toInt()
            }
        }
        return routeMap
    }

    /**
     * Does nothing when no alarm is pending.
     */
    private fun cancelAlarm() {
        pendingIntent?.let {
            alarmManager?.cancel(it)
            pendingIntent = null
        }
    }

    /**
     * Replaces any earlier alarm, so at most one rail alarm is pending from this catcher.
     */
    private fun scheduleAlarm() {
        cancelAlarm()
        val triggerTime = TriggerTimes.nextHourlyTrigger(2, 5, 24, "RailRoute")
        AccessLog.logAlarm(super.context, "RailRoute", triggerTime, "regularly")
        // Request code 0 and the fixed action mean getBroadcast returns a PendingIntent matching
        // any earlier one for this broadcast.
        val pending =
            PendingIntent.getBroadcast(
                super.context,
                0,
                Intent("jp.co.welrirel.android.emopar.intent.action.alarm.rail"),
                PendingIntent.FLAG_IMMUTABLE
            )
        this.pendingIntent = pending
        AlarmScheduler.setAlarm(this.alarmManager, 0, triggerTime, pending)
    }

    /**
     * Arms the alarm only while no route is stored; once one exists, stopping schedules nothing.
     */
    override fun onStop() {
        val context = super.context
        val routes = RailRouteDao.getAllRoutes(context)
        if (routes.isEmpty()) {
            scheduleAlarm()
        }
    }

    private fun estimateRailRoute() {
        val routes = RailRouteDao.getAllRoutes(context)
        // Returns early when a route is already stored, so a fired alarm then has no effect.
        if (routes.isNotEmpty()) {
            return
        }

        val now = System.currentTimeMillis()
        val thirtyDaysAgo = now - TimeUnit.DAYS.toMillis(30)
        val getOnOffList =
            GetOnOffStore.loadGetOnOffData(context, thirtyDaysAgo, now) as ArrayList<GetOnOffData>

        Logger2.debug("RailRouteCatcher", "estimateRailRoute getOnOffData size:" + getOnOffList.size)

        val legList = ArrayList<RailRoute2>()
        var currentLeg = RailRoute2(context)
        for (item in getOnOffList) {
            // An event whose from time fails isWithinOneHour for the current leg closes that leg
            // unconditionally and starts a new one.
            if (!currentLeg.isWithinOneHour(item.from)) {
                legList.add(currentLeg)
                currentLeg = RailRoute2(context)
            }
            currentLeg.addOnOff(item)
        }
        // Only the trailing leg must have at least two stops to be kept.
        if (currentLeg.stopCount >= 2) {
            legList.add(currentLeg)
        }

        val routeMap = buildRouteMap(legList)
        var bestRoute: Map.Entry<String, RouteRecord>? = null
        // Keeps the entry with the highest transferCount. On a tie the one reached first wins, and
        // HashMap iteration order is unspecified.
        val iter = routeMap.entries.iterator()
        if (iter.hasNext()) {
            bestRoute = iter.next()
            if (iter.hasNext()) {
                var maxCount = bestRoute.value.transferCount
                do {
                    val next = iter.next()
                    val count = next.value.transferCount
                    if (maxCount < count) {
                        bestRoute = next
                        maxCount = count
                    }
                } while (iter.hasNext())
            }
        }

        // At least 4 transfers are required; any record boosted in buildRouteMap already has 6 or
        // more.
        if (bestRoute == null || bestRoute.value.transferCount < 4) {
            return
        }

        val routeNames = bestRoute.value.getRouteNames()
        // Drops a trailing 駅 from each name before the station search.
        val stationNames = routeNames.map { Regex("駅$").replace(it, "") }

        SearchStationDownload(
            context,
            stationNames,
            fun(stationStatus, stationMap) {
            // Only status "0" continues; any other status ends the flow after an error log.
            if (stationStatus != "0") {
                Logger2.error("RailRouteCatcher", "Error SearchStation status: $stationStatus")
                return
            }
            if (stationMap.containsKey("from") && stationMap.containsKey("to")) {
                val orderedStations = ArrayList<String>()
                val fromList = stationMap["from"]!!
                // Only the first candidate of each list is used. The search order is from, then
                // each via key present in EkitanDef.KEY_VIAS order, then to.
                orderedStations.add(fromList[0].code)

                for (key in EkitanDef.KEY_VIAS) {
                    if (stationMap.containsKey(key)) {
                        val viaList = stationMap[key]!!
                        orderedStations.add(viaList[0].code)
                    }
                }

                val toList = stationMap["to"]!!
                orderedStations.add(toList[0].code)
                SearchRouteDownload(
                    context,
                    orderedStations,
                    fun(routeStatus, routeList) {
                    // As with the station search, only status "0" lets the route be stored.
                    if (routeStatus != "0") {
                        Logger2.error("RailRouteCatcher", "Error SearchRoute status: $routeStatus")
                        return
                    }

                    val updater =
                        EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(context)
                    // Taken before the stored routes change; updateSubscriptions at the end runs
                    // after the new route is inserted.
                    updater.snapshotRescueCodes()

                    // The first stored route with status 5, if any, is deleted before the new one
                    // is inserted.
                    var routeToDelete: RailLineRoute? = null
                    val iter = RailRouteDao.getAllRoutes(context).iterator()
                    while (true) {
                        if (!iter.hasNext()) {
                            break
                        }
                        val r = iter.next()
                        if (r.status == 5) {
                            routeToDelete = r
                            break
                        }
                    }
                    val toDelete = routeToDelete

                    if (toDelete != null) {
                        RailRouteDao.deleteRoute(context, toDelete.id)
                    }

                    // Only the first route from the search is stored, with 1 as its third
                    // argument. Its row id is sent in the RailRoute event under BaseColumns._ID.
                    val routeId =
                        RailRouteDao.insertRoute(context, routeList[0], 1)
                    val bundle = Bundle()
                    bundle.putLong(BaseColumns._ID, routeId)
                    dispatchEvent("RailRoute", bundle)
                    updater.updateSubscriptions()
                }
                ).execute()
            } else {
                Logger2.error("RailRouteCatcher", "Error SearchStation FROM or TO not found")
            }
        }).execute()
    }

    companion object {
        /**
         * Matches the name used for the alarm log and the dispatched event.
         */
        val catcherName: String
            get() = "RailRoute"
    }
}
