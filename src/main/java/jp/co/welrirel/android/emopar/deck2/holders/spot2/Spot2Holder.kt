/*
 * Builds the contents of a spot list item once, at construction. It does so only when a last known
 * location exists and full consent is recorded for the parking navigation planner; otherwise both
 * lists stay empty. Cards come from stored preferences and nearby landmark lookups, and popular
 * spots come from a stored index list. Cards are added in a fixed order: parking, meal, nearby
 * landmarks sorted together by distance, staying time, then home. DistanceSpotCard keeps a target
 * location and builds its geo intent only when asked.
 */
package jp.co.welrirel.android.emopar.deck2.holders.spot2

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.DrawableRes
import app.citycode.CityCodeExplorer
import app.citycode.LandmarkExplorer
import app.consent.ConsentPreferenceManager
import app.db.HomesDao
import app.db.LocationDb
import app.db.SpotRepository
import app.format.FormatUtils
import app.resources3.IconTable
import jp.co.welrirel.android.emopar.planner.parking.ParkingNavigationPlanner
import jp.co.welrirel.android.emopar.planner.parking.ParkingSnapshot
import jp.co.welrirel.android.emopar.planner.stayingtime.StayingTimePlanner
import jp.co.welrirel.android.environment.db.data.CommonSpotData
import app.list.ListItem
import location.model.LocationFix
import settings.AppPreferences
import java.text.SimpleDateFormat
import java.util.Locale

class Spot2Holder(context: Context) : ListItem(context) {

    /**
     * Filled only during init. Each entry comes from a create or find helper, and a helper that
     * returns null adds nothing.
     */
    val cards: MutableList<SpotCard> = mutableListOf()
    /**
     * Popular spots built from the stored index list. The list is empty if that key is absent or
     * either init condition fails.
     */
    val spots: MutableList<SpotItem> = mutableListOf()

    init {
        val cs = LocationDb.getLastLocation(context)

        val ccs = ConsentPreferenceManager.getInstance(context)
            .isFullyAgreedFor(
                ParkingNavigationPlanner::class.java.name)

        // Both a stored location and full consent are required. Without them nothing is added, so
        // isEmpty reports true.
        if (cs != null && ccs) {
            val lm = LandmarkExplorer(context)
            val prefs = AppPreferences.getInstance()!!

            // 駐車場
            createParkingCard(prefs)?.let { cards.add(it) }

            // 食事
            createCommonSpotCard(prefs, "GourmetSpotPlannerDataKey", jp.co.welrirel.android.emopar.R.drawable.ic_spot_2)?.let { cards.add(it) }

            // 周辺スポット (集めてから距離順に並べる)
            val nearbySpots = mutableListOf<DistanceSpotCard>()
            // findNearbySpots already dedupes each category by name, sorts it by distance and caps
            // it at two entries. These four calls therefore add at most eight cards, and name
            // duplicates across categories are kept.
            nearbySpots.addAll(findNearbySpots(cs, lm, "2349", 2_000))
            nearbySpots.addAll(findNearbySpots(cs, lm, "9", 500))
            nearbySpots.addAll(findNearbySpots(cs, lm, "2354", 2_000))
            nearbySpots.addAll(findNearbySpots(cs, lm, "1", 2_000))
            // The per-category lists are merged, so they need a second sort. For example, 300 and
            // 1200 from one category plus 150 from another end up as 150, 300, 1200.
            if (nearbySpots.size > 1) nearbySpots.sortWith(NearbySpotComparator()) // 距離順
            cards.addAll(nearbySpots)

            // Uses the same location as the landmark search.
            createStayingTimeCard(prefs, cs)?.let { cards.add(it) }

            // 自宅まで
            createHomeCard(prefs)?.let { cards.add(it) }

            //周辺の人気スポット
            AppPreferences.getInstance().getIntArray("FamousSpotIndexList")?.let { famousSpots ->
                spots.addAll(
                    famousSpots.map { SpotRepository.getSpotByIndex(context, it)!! }.toList()
                    .map {
                        // Every index must resolve to a spot with a non-null name, or the non-null
                        // assertions throw during construction. A missing provider becomes an
                        // empty vendor string.
                        SpotItem(
                            it.name!!,
                            cleanGenre(it.genre),
                            resolveDescription(it.desc, it.city_code),
                            it.provider ?: "",
                            it.latitude,
                            it.longitude,
                            Intent(Intent.ACTION_VIEW, Uri.parse(it.url))
                        )
                    }
                )
            }
        }
    }

    private fun cleanGenre(genre: String?): String {
        genre ?: return ""
        return genre
            .split("　") // 全角スペースで分割
            .filter {
                !it.contains("その他")
                        && !TextUtils.equals(it, "どれにも該当せず")
            }
            .joinToString("　") // 全角スペースで再結合
    }

    /**
     * Falls back to the city name for the code when the description is null, empty, or starts with
     * ※掲載されている. If the code is also null, the result is empty.
     */
    private fun resolveDescription(desc: String?, code: String?): String {
        return if (desc.isNullOrEmpty() || desc.startsWith("※掲載されている"))
            code?.let { CityCodeExplorer.getInstance(context).getCityNameByCode(it) } ?: ""
        else
            desc
    }

    override fun isEmpty(): Boolean {
        return cards.isEmpty() && this.spots.isEmpty()
    }

    /**
     * Base card whose intent is fixed at construction and may be null. Subclasses can compute the
     * intent on demand instead.
     */
    open class SpotCard(
        val mainText: String,
        val subText: String?,
        @DrawableRes val iconRes: Int,
        private var intent: Intent? = null,
    ) {
        open fun getIntent(context: Context): Intent? {
            return this.intent
        }
    }

    /**
     * Card with a target location and a distance. That distance is the sort key for both
     * comparators.
     */
    class DistanceSpotCard(mainText: String,
                           subText: String,
                           @DrawableRes iconRes: Int,
                           private val location: Location,
                           val distance: Float): SpotCard(mainText, subText, iconRes) {
        fun getLocation(): Location { return location }

        /**
         * Built at click time from the latest stored location, not the one used at construction,
         * so the origin can differ from the distance shown. Returns null if no location is stored.
         * Locale.US keeps the decimal separator a dot, and the card text becomes the query label.
         */
        override fun getIntent(context: Context): Intent? {
            val src = LocationDb.getLastLocation(context) ?: return null
            return Intent(Intent.ACTION_VIEW, Uri.parse(
                String.format(
                    Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                    src.latitude, src.longitude,
                    location.latitude, location.longitude,
                    mainText
                )
            )).apply {
                // Launches in a new task and clears that task's existing activities.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }
    }

    class SpotItem(
        val mainText: String,
        val subText: String?,
        val description: String?,
        val vendor: String,
        val latitude: Double,
        val longitude: Double,
        val intent: Intent?
    )

    /**
     * Formats a stored LocationFix's horizontal accuracy as the distance text. A value below
     * 50_000 gives no card, and so does a missing value or one of another type.
     */
    private fun createHomeCard(prefs: AppPreferences): SpotCard? {
        (prefs.getParcelable(
            "HomePlannerDataKey") as? LocationFix)?.let {
            if (it.accuracyHorizontal < 50_000) return null

            val text = FormatUtils.formatDistance(context, it.accuracyHorizontal)
            return SpotCard("自宅まで$text", null, jp.co.welrirel.android.emopar.R.drawable.ic_spot_home)
        }
        return null
    }

    /**
     * The intent opens the stored base URL with the landmark id appended. A missing value or one
     * of another type yields null.
     */
    private fun createCommonSpotCard(prefs: AppPreferences, key: String, @DrawableRes icon: Int): SpotCard? {
        (prefs.getParcelable(key) as? CommonSpotData)?.let {
            return SpotCard(
                it.commonSpotData.name,
                null,
                icon,
                Intent(Intent.ACTION_VIEW, Uri.parse("${it.baseUrl}${it.commonSpotData.landmarkId}"))
            )
        }
        return null
    }

    /**
     * This read uses a plain cast rather than as?, so a stored value of another type throws. The
     * card's distance is the snapshot's total distance.
     */
    private fun createParkingCard(prefs: AppPreferences): DistanceSpotCard? {
        (prefs.getParcelable("ParkingNavigationDataKey") as ParkingSnapshot?)?.let {
            val distanceString = FormatUtils.formatDistance(context, it.totalDistance)
            val label = context.getString(jp.co.welrirel.android.emopar.R.string.default_input_card_name_parking)
            return DistanceSpotCard(label, distanceString!!, jp.co.welrirel.android.emopar.R.drawable.ic_spot_parking,
                it.location, it.totalDistance)
        }
        return null
    }

    /**
     * Loads landmarks of one category using sizeThreshold around the location. It keeps the first
     * landmark per name, measures the straight-line distance to each, and returns the nearest
     * countThreshold of them.
     */
    private fun findNearbySpots(location: Location,
                                lm: LandmarkExplorer,
                                category: String,
                                sizeThreshold: Int,
                                countThreshold: Int = 2): List<DistanceSpotCard> {
        val landmarks = lm.loadLandmarks(
            location,
            category,
            sizeThreshold
        )

        val result = mutableListOf<DistanceSpotCard>()
        val storedNames = mutableSetOf<String>()
        for (landmark in landmarks as List<jp.co.welrirel.android.environment.db.data.LandmarkData>) {
            // The name check runs in load order before sorting, so a later, closer landmark with
            // the same name is dropped.
            if (storedNames.contains(landmark.name)) continue
            storedNames.add(landmark.name)

            // distanceBetween writes the distance at index 0 and bearings after it, so the array
            // has room for three values.
            val results = FloatArray(3)
            Location.distanceBetween(location.latitude, location.longitude,
                landmark.location.latitude, landmark.location.longitude, results)
            val distanceString = FormatUtils.formatDistance(context, results[0])
            result.add(DistanceSpotCard(
                landmark.name,
                distanceString!!,
                IconTable.getIcons().getValue(category) as Int,
                landmark.location,
                results[0]
            ))
        }
        if (result.size > 1) result.sortWith(SpotDistanceComparator())
        // Returns a view of the sorted list. For example, five results with countThreshold 2 yield
        // the two nearest.
        return if (result.size > countThreshold) result.subList(0, countThreshold) else result
    }

    private fun createStayingTimeCard(prefs: AppPreferences, location: Location): SpotCard? {
        // A fix with accuracy above 100, or one HomesDao reports as near home or speakable,
        // produces no card.
        if (location.accuracy > 100f) return null
        if (HomesDao.isNearHomeOrSpeakable(context, location)) return null

        val stayingPlace = prefs.getLong("StayStartTimeKey")
        // Elapsed milliseconds since the stored start time. For example, a start 90 minutes ago
        // gives 5400000.
        val stayingTime = System.currentTimeMillis() - stayingPlace

        // StayingTimePlanner decides whether the card appears; the elapsed value computed here
        // only feeds the text.
        if (StayingTimePlanner.isStayingLong()) {
            val stayingTimeString = FormatUtils.formatDuration(stayingTime, context)

            val prefix = context.getString(jp.co.welrirel.android.emopar.R.string.resting_time_heading)
            // The pieces from formatDuration are joined with no separator after the heading.
            val title = prefix + stayingTimeString!!.joinToString("")

            // The subtitle is the start time as H:mm in the default locale, followed by the tail
            // string.
            return SpotCard(title,
                SimpleDateFormat("H:mm", Locale.getDefault()).format(stayingPlace) + context.getString(jp.co.welrirel.android.emopar.R.string.resting_time_tail),
                jp.co.welrirel.android.emopar.R.drawable.ic_spot_warning)
        }

        return null
    }

    class SpotDistanceComparator: Comparator<DistanceSpotCard> {
        override fun compare(o1: DistanceSpotCard, o2: DistanceSpotCard): Int {
            // Ascending by distance, so ties compare as equal and the nearest card comes first.
            return o1.distance.compareTo(o2.distance)
        }
    }

    /**
     * Same ordering as SpotDistanceComparator, applied to the merged nearby list.
     */
    class NearbySpotComparator: Comparator<DistanceSpotCard> {
        override fun compare(o1: DistanceSpotCard, o2: DistanceSpotCard): Int {
            return o1.distance.compareTo(o2.distance)
        }
    }
}
