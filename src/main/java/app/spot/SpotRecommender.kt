package app.spot

import android.content.Context
import android.location.Location
import app.db.SpotRepository
import jp.co.welrirel.android.environment.db.contact.Spot2Data

/**
 * Picks the famous spots that FamousSpotPlanner shows: the stored spots within 50 km (the
 * planner's request gate), ranked by how well their embedding matches the sum of the embeddings
 * of the spots visited before, nearest first among equals. Each getRecommendedIds call hands out
 * the next three of that ranking, so the periodic rotation shows other spots.
 */
class SpotRecommender private constructor(private val ranked: List<Spot2Data>) {

    private var offset = 0

    fun getRecommendedIds(context: Context, location: Location?): IntArray {
        if (location == null) return IntArray(0)
        val results = FloatArray(1)
        val near = ranked.filter {
            Location.distanceBetween(location.latitude, location.longitude, it.latitude, it.longitude, results)
            results[0] < RANGE
        }
        if (near.isEmpty()) return IntArray(0)
        val start = offset % near.size
        offset += COUNT
        return (near.drop(start) + near.take(start)).take(COUNT).map { it.index }.toIntArray()
    }

    companion object {
        private const val RANGE = 50_000f
        private const val COUNT = 3

        @JvmStatic
        fun recommend(context: Context, location: Location?): SpotRecommender {
            var interest: FloatArray? = null
            for (visit in SpotRepository.getAllVisits(context)) {
                val embedding = visit.getEmbeddingFloatArray()
                val sum = interest
                if (embedding.isEmpty() || (sum != null && sum.size != embedding.size)) continue
                interest = if (sum == null) embedding else FloatArray(sum.size) { sum[it] + embedding[it] }
            }
            // No stored location yet: nothing is near.
            val spots = if (location == null) emptyList() else SpotRepository.findNearbyList(context, location, null, RANGE)
            return SpotRecommender(spots.sortedByDescending { it.getBERTWeight(interest) })
        }
    }
}
