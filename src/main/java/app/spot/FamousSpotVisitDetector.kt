package app.spot

import android.content.Context
import android.location.Location
import app.db.RenriNoDao
import app.db.SpotRepository
import jp.co.welrirel.android.environment.db.contact.RenriNoData
import java.util.concurrent.TimeUnit

/**
 * Records the famous spots visited during the last day: on onDeactivate each stay that RenriNoDao
 * holds for the 24 hours before becomes a visit of every spot within 200 m of it. Those visits
 * make SpotRecommender's interest vector. Before setContext, onDeactivate does nothing.
 */
class FamousSpotVisitDetector {

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    fun onDeactivate() {
        val context = context ?: return
        val endTime = System.currentTimeMillis()
        val startTime = endTime - TimeUnit.HOURS.toMillis(24)
        for (stay in RenriNoDao.getStayVisits(context, startTime, endTime) as List<RenriNoData>) {
            val location = Location("Stay")
            location.latitude = stay.latitude
            location.longitude = stay.longitude
            for (spot in SpotRepository.findNearbyList(context, location, null, 200f)) {
                SpotRepository.insertBrisaLor(context, spot, stay.startTime, stay.endTime)
            }
        }
    }
}
