/*
 * Answers under ric_count_target with a single boolean, value, computed at call time from consent
 * and active routes. The time window is ignored.
 */
package jp.co.welrirel.android.emopar.upload

import android.content.Context
import app.consent.ConsentPreferenceManager
import app.db.RailRouteDao
import jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner
import org.json.JSONObject

class RescueCountTargetDBReader : UploadDataSource{
    override fun getKey(): String {
        return "ric_count_target"
    }

    override fun collectData(context: Context?, startTime: Long, endTime: Long): Any {
        val json = JSONObject()
        // A null context throws here, and routes are read before the consent check, so this query
        // runs even without consent.
        val routes = RailRouteDao.getActiveRoutes(context!!)
        // true only with full consent for SyviVexPlanner and at least one active route.
        json.put("value", ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(SyviVexPlanner::class.java.name) && routes.isNotEmpty())
        return json
    }
}
