/*
 * Builds a rail trip as an ordered list of stops from boarding and alighting legs, looking stop
 * IDs up through LandmarkExplorer to get names and locations. addOnOff must be called in travel
 * order. The name builders need at least one stop. equals and hashCode look only at the first and
 * last landmark IDs, so a trip and its reverse count as the same route.
 */
package app.route

import android.content.Context
import android.location.Location
import android.text.TextUtils
import app.citycode.LandmarkExplorer
import jp.co.welrirel.android.environment.db.data.GetOnOffData
import jp.co.welrirel.android.environment.db.data.VehicleData
import java.util.concurrent.TimeUnit

class RailRoute2(private val context: Context) {
  /**
   * Stops are kept in travel order: the first is the origin and the last is the latest
   * destination.
   */
  private val stops = ArrayList<VehicleData>()

  val firstStop: VehicleData?
    get() = stops.firstOrNull()

  val lastStop: VehicleData?
    get() = stops.lastOrNull()

  val stopCount: Int
    get() = stops.size

  val firstLocation: Location
    get() {
      val ret = Location("RailRouteCatcher")

      firstStop?.let { stop ->
        ret.latitude = stop.latitude
        ret.longitude = stop.longitude
      }
      return ret
    }

  val lastLocation: Location
    get() {
      val ret = Location("RailRouteCatcher")

      // A station found for the ID takes priority over the recorded coordinates; an ID that is
      // null or not found falls back to the stop's own latitude and longitude.
      lastStop?.let { stop ->
        if (stop.landmarkID != null) {
          LandmarkExplorer.findStationById(context, stop.landmarkID)?.let { station ->
            return station.location
          }
        }
        ret.latitude = stop.latitude
        ret.longitude = stop.longitude
      }
      return ret
    }

  /**
   * Converts both endpoint IDs to Int and compares them, so a trip from 3 to 9 is forward and one
   * from 9 to 3 is not.
   */
  private fun isForward(): Boolean = firstStop!!.landmarkID.toInt() < lastStop!!.landmarkID.toInt()

  fun addOnOff(newData: GetOnOffData) {
    // Only the first leg adds its origin, so legs A→B then B→C give stops A, B, C.
    if (stops.isEmpty()) {
      stops.add(newData.from)
    }
    stops.add(newData.to)
  }

  fun buildRouteName(): String? {
    val startStation = LandmarkExplorer.findStationById(context, firstStop!!.landmarkID) ?: return null
    val startName = startStation.name
    val endStation = LandmarkExplorer.findStationById(context, lastStop!!.landmarkID) ?: return null
    val endName = endStation.name
    if (!TextUtils.isEmpty(startName) && !TextUtils.isEmpty(endName)) {
      // Both directions give the name with the lower ID first: 3 (P) to 9 (Q) and 9 to 3 both give
      // P_Q.
      return if (isForward()) {
        startName + "_" + endName
      } else {
        endName + "_" + startName
      }
    }
    return null
  }

  override fun equals(other: Any?): Boolean {
    if (other is RailRoute2) {
      return if (other.stops.size >= 2 && stops.size >= 2) {
        // 始点と終点が一致すれば、向きが逆でも同じルートとみなす
        (other.firstStop?.landmarkID == firstStop?.landmarkID
            && other.lastStop?.landmarkID == lastStop?.landmarkID) || (other.firstStop?.landmarkID == lastStop?.landmarkID
            && other.lastStop?.landmarkID == firstStop?.landmarkID)

      } else {
        false
      }
    }

    return false
  }

  fun buildStationNames(): String {
    if (stops.size < 3) {
      return ""
    }

    val ret = ArrayList<String>()
    for (stop in stops.drop(1).dropLast(1)) {
      LandmarkExplorer.findStationById(context, stop.landmarkID)?.let { station ->
        ret.add(station.name)
      }
    }

    // Reversing puts the intermediate names in the same low-to-high order as buildRouteName.
    if (!isForward()) {
      ret.reverse()
    }
    return ret.joinToString("_")
  }

  /**
   * The sum does not depend on direction, so reversed routes that equals treats as equal get the
   * same hash.
   */
  override fun hashCode(): Int = if (stops.size < 2) {
    -1
  } else {
    firstStop!!.landmarkID.toInt() + lastStop!!.landmarkID.toInt()
  }

  fun isWithinOneHour(nextData: VehicleData): Boolean {
    val currentStop = lastStop

    if (currentStop == null) {
      return true
    } else {
      // A gap of exactly one hour still counts, with timestamps compared as milliseconds.
      return nextData.timestamp - currentStop.timestamp <= TimeUnit.HOURS.toMillis(1)
    }
  }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("Route ")

    for (stop in stops) {
      LandmarkExplorer.findStationById(context, stop.landmarkID)?.let { station ->
        sb.append(station.name)
      } ?: run {
        // A stop with no station found prints as coordinates; every stop, including the last, is
        // followed by a comma.
        sb.append("(" + stop.latitude + "," + stop.longitude + ")")
      }

      sb.append(", ")
    }

    return sb.toString()
  }
}
