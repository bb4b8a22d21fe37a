/*
 * Fakes a finished route estimation. The first active route gets status 1 through the content
 * resolver. Then store, cast to NamedBundleListener, receives a RailRoute bundle carrying that
 * route's id.
 */
package app.debug2

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.db.RailRouteDao
import app.environment.listener.NamedBundleListener
import jp.co.welrirel.android.environment.db.data.RailRoute

class RailEstimationPlanner2(context: Context) : DebugItem(context) {
  override fun getTitle(): String {
    return "路線推定完了"
  }

  override fun getKey() = "RailEstimation"

  override fun showDialog() {
    val routes = RailRouteDao.getActiveRoutes(context)
    // With no active routes, nothing is updated or sent; only a toast asks for a route to be set.
    if (routes.isEmpty()) {
      val error = "よく使う路線を設定してください"
      Toast.makeText(context, error, Toast.LENGTH_LONG).show()
      return
    }

    val cv = ContentValues()
    cv.put("status", 1)
    val routeId = routes[0].id
    context.contentResolver.update(RailRoute.URI_ROUTE, cv, "_id=$routeId", null)
    val routeInfoArg = Bundle().apply { putLong("_id", routeId) }
    val railRouteListener = store as NamedBundleListener
    // The row update above finishes before this call, so the listener is notified when status
    // already holds 1.
    railRouteListener.onNamedBundle("RailRoute", routeInfoArg)
    val toastMes = "${routes[0].toString()}を路線推定したことにしました。"
    Toast.makeText(context, toastMes, Toast.LENGTH_LONG).show()
  }
}
