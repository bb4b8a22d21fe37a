/*
 * Shared helpers: a typed read of CommonSpotData from AppPreferences, and a distance formatter for
 * speech.
 */
package app.collector

import jp.co.welrirel.android.environment.db.data.CommonSpotData
import settings.AppPreferences

internal fun AppPreferences.getSpotData(key: String?): CommonSpotData? =
    getObject(key) as CommonSpotData?

/**
 * 距離（メートル）を読み上げ用の表記にする。950 以上はキロ単位、それ未満は 100 メートル単位。
 */
internal fun formatDistance(distance: Float): String = when {
    // Adding 50 rounds up; e.g. 950 gives 1.0キロ, while 430 is cut down to 400メートル.
    distance >= 950 -> String.format("%.1f", (distance + 50) / 1000f) + "キロ"
    else -> String.format("%d00", (distance / 100).toInt()) + "メートル"
}
