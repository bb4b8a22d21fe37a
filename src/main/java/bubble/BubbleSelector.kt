/*
 * Combines the home record, location mode, last location, greeting state and speaking checks into
 * one location status number, then turns that number into an icon, a text and a header action.
 * selectLocationBubble settles the status through nested checks in a fixed priority. findInfo
 * looks the status up in bubbles and falls back to a not-set entry.
 */
package bubble

import android.content.Context
import app.db.HabitRepository
import app.db.HomesDao
import app.db.LocationDb
import app.db.VehicleTypeStore
import greeting.GreetingModule
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.data.VehicleData
import settings.AppPreferences
import app.speech2.SpeakPermissionChecker
import app.util.LocationModeUtils

object BubbleSelector {

    // 位置状態ごとの表示内容 (該当なしは findInfo の既定値)
    private val bubbles: Map<Int, CurrentLocationDataX> = mapOf(
        0 to CurrentLocationDataX(R.drawable.img_cell_home, R.string.location_in_home, DeckHeaderAction.NONE),
        1 to CurrentLocationDataX(R.drawable.img_cell_emopri, R.string.location_emopri, DeckHeaderAction.NONE),
        3 to CurrentLocationDataX(R.drawable.img_cell_map, R.string.location_set_current_location_gps_not_started, DeckHeaderAction.GPS_SETTING),
        2 to CurrentLocationDataX(R.drawable.img_cell_car, R.string.location_improving_accuracy, DeckHeaderAction.NONE),
        6 to CurrentLocationDataX(R.drawable.img_cell_home, R.string.location_move, DeckHeaderAction.NONE),
        7 to CurrentLocationDataX(R.drawable.img_cell_moon, R.string.location_good_night, DeckHeaderAction.NONE),
        8 to CurrentLocationDataX(R.drawable.img_cell_satelite, R.string.location_improving_accuracy, DeckHeaderAction.GPS_SETTING),
        9 to CurrentLocationDataX(2131231625, R.string.location_set_current_location_home_not_started, DeckHeaderAction.HOME_SETTING)
    )

    @JvmStatic
    fun selectLocationBubble(mContext: Context): LocationBubbleData {
        val landmarkHomeData = HomesDao.getHomeRecord(mContext)
        // Without a confirmed home record nothing else is checked, and the status is 9, the
        // home-setting entry.
        val locationStatus = when (landmarkHomeData != null && landmarkHomeData.isConfirmed) {
            true -> {
                val locationMode = LocationModeUtils.getLocationMode(mContext)
                when (locationMode) {
                    // Location mode 0 gives status 3, which carries the GPS setting action.
                    0 -> 3
                    else -> {
                        val location = LocationDb.getLastLocation(mContext)
                        // With no stored location, car or train travel gives 2 and anything else
                        // gives 5.
                        if (location == null) {
                            // ロケ取得異常
                            when (VehicleTypeStore.getVehicleType(mContext)) {
                                /* 車移動中や列車移動中 */
                                VehicleData.VehicleType.CAR, VehicleData.VehicleType.TRAIN -> 2
                                else -> 5
                            }
                        } else if (AppPreferences.getInstance().getInt("GreetingDataKey") == GreetingModule.GreetingType.BeforeSleepSpeaked.value) {
                            // When the stored greeting type is BeforeSleepSpeaked, the good-night
                            // status 7 takes priority over every later check.
                            7
                        } else {
                            // ロケ取得正常
                            val checker = SpeakPermissionChecker(mContext)
                            // Order matters here: driving gives 0 before canSpeak is asked, and
                            // the 100 m home test applies only when in-home detection is off.
                            when {
                                checker.isDriving -> 0
                                checker.canSpeak() -> 6
                                !HomesDao.isInHomeEnabled(mContext) && HomesDao.isWithin100mOfHome(mContext, location) -> 0
                                else -> when (HabitRepository.getCurrentHomeStatus(mContext)) {
                                    1 -> 5
                                    2 -> 1
                                    else -> when (locationMode) {
                                        2 -> 8
                                        else -> 2
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> 9
        }
        return findInfo(mContext, locationStatus)
    }

    private fun findInfo(context: Context, locationStatus: Int): LocationBubbleData {
        // Statuses without an entry, such as 5, get this fallback with location_not_set text and
        // no action.
        val data = bubbles[locationStatus] ?: CurrentLocationDataX(2131231625, R.string.location_not_set, DeckHeaderAction.NONE)
        return toLocationBubble(context, data)
    }

    private fun toLocationBubble(context: Context, data: CurrentLocationDataX): LocationBubbleData {
        // showLoading is always false here, and the text resource is resolved through the given
        // context.
        return LocationBubbleData(data.iconImageId, context.resources.getString(data.text), false, data.actionType)
    }
}
