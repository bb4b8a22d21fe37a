/*
 * Builds the data behind the gourmet deck card: on construction it fills three lists from stored
 * index arrays and a location-based lookup, and it answers whether the card has anything to show.
 * The recommend and popular lists are loaded only when a last known location exists and consent
 * for the planner class is fully agreed. The local list is loaded only when the current position
 * is outside both the daily area and the home or office prefecture. isEmpty repeats that area
 * test, so the local list counts only in the case where it could have been filled.
 */
package app.deck2

import android.content.Context
import android.location.Location
import app.citycode.CityCodeExplorer
import app.citycode.DailyAreaExplorer
import app.consent.ConsentPreferenceManager
import app.db.GourmetDataAccess
import app.db.HomesDao
import app.db.LocationDb
import app.list.ListItem
import settings.AppPreferences
import jp.co.welrirel.android.emopar.planner.gourmetspot.GourmetSpotPlanner
import jp.co.welrirel.android.environment.db.contact.GourmetData
import jp.co.welrirel.android.environment.db.contact.GourmetLocalData
import jp.co.welrirel.android.environment.db.data.CityCodeData
import jp.co.welrirel.android.environment.db.data.LandmarkData

class GourmetDeckItem(context: Context) : ListItem(context) {
    /**
     * Filled once in init; the getters return these same mutable lists rather than copies.
     */
    private val recommendList: MutableList<GourmetData>
    private val popularList: MutableList<GourmetData>
    private val localList: MutableList<GourmetLocalData>

    fun getRecommendItems(): List<GourmetData> {
        return recommendList
    }

    fun getPopularItems(): List<GourmetData> {
        return popularList
    }

    fun getLocalItems(): List<GourmetLocalData> {
        return localList
    }

    /**
     * The area test runs again at call time, so it can differ from what init saw; for example, if
     * only local items were loaded and the user is now inside the daily area, this returns true.
     */
    override fun isEmpty(): Boolean =
        if (!DailyAreaExplorer.getInstance().checkCurrentLocation(context) && !isInLocalArea()) {
            recommendList.isEmpty() && popularList.isEmpty() && localList.isEmpty()
        } else {
            recommendList.isEmpty() && popularList.isEmpty()
        }

    /**
     * True only when the last location resolves to a city with a prefecture code and the home or
     * the office resolves to the same code. A missing record, or one whose lookup gives null, is
     * skipped, and home is checked before office.
     */
    fun isInLocalArea(): Boolean {
        // 現在地の都道府県と自宅・オフィスの都道府県の一致判定
        val location: Location? = LocationDb.getLastLocation(context)
        val cityCodeExplorer: CityCodeExplorer = CityCodeExplorer.getInstance(context)
        val data: CityCodeData? = CityCodeExplorer.getInstance(context).lookupCity(location)
        if (data != null) {
            val prefCode = data.prefCode
            if (prefCode != null) {
                // 自宅と現在地が同じ都道府県に、またはオフィスと現在地が同じ都道府県にあれば true。
                val homeRecord: LandmarkData? = HomesDao.getHomeRecord(context)
                if (homeRecord != null) {
                    val homeData = cityCodeExplorer.lookupCity(homeRecord.location)
                    // A null homeData makes the left side null, which never equals the non-null
                    // prefCode, so the check falls through to the office.
                    if ((if (homeData == null) null else homeData.prefCode)  == prefCode) {
                        return true
                    }
                }
                val officeRecord: LandmarkData? = HomesDao.getOfficeRecord(context)

                if (officeRecord != null) {
                    val officeData = cityCodeExplorer.lookupCity(officeRecord.location)
                    if ((if (officeData == null) null else officeData.prefCode) == prefCode) {
                        return true
                    }
                }
            }
        }
        return false
    }

    init {
        recommendList = ArrayList()
        popularList = ArrayList()
        localList = ArrayList()

        // load the contents of Gourmet list from AppPreferences
        val prefs: AppPreferences = AppPreferences.getInstance()
                            // 現在の緯度,経度を取得
        val location: Location? = LocationDb.getLastLocation(context)

        val consentChecker: ConsentPreferenceManager =
            ConsentPreferenceManager.getInstance(context)

        // Consent is keyed by the planner class's fully qualified name; without it nothing is
        // loaded and all three lists stay empty.
        val canContinue: Boolean = consentChecker.isFullyAgreedFor(GourmetSpotPlanner::class.java.name)

        // Each stored array holds ids that are resolved one by one through GourmetDataAccess. Ids
        // that resolve to null are dropped, so a list can be shorter than its array, and a missing
        // key leaves the list empty.
        if (location != null && canContinue) {
            // Load recommend list
            val recommendArray = prefs["GourmetSpotPlannerRecommendIndexListKey"] as IntArray?
            recommendArray?.map { GourmetDataAccess.getGourmet(context, it) }?.filterNotNull()?.let {
                recommendList.addAll(it)
            }
            // Load popular list
            val popularArray = prefs["GourmetSpotPlannerPopularIndexListKey"] as IntArray?
            popularArray?.map { GourmetDataAccess.getGourmet(context, it) }?.filterNotNull()?.let {
                popularList.addAll(it)
            }

            // 地域が一致しない状態ならロケフリ地域のデータを取得する
            if (!isInLocalArea() && !DailyAreaExplorer.getInstance().checkCurrentLocation(context)) {
                // Same condition as isEmpty's first branch, so local items are fetched exactly
                // when isEmpty would count them.
                localList.addAll((GourmetDataAccess.getLocalGourmets(context, location, 3)))
            }
        }
    }
}
