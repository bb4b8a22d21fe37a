/*
 * Serves three spot distance variables: loadVariable maps each name to an AppPreferences spot data
 * key, reads that data, and puts its formatted commonSpotData.distance under the name.
 */
package app.collector

import android.content.Context
import settings.AppPreferences

//チャプターの お店/スポットの距離変数
class SpotDistanceProvider(context: Context) : AbstractDataCollector() {

    private val appContext: Context = context

    private val keys = listOf(
        *arrayOf(
            "FamousSpotDistance",
            "CafeDistance",
            "GourumetSpotDistance",
        )
    )

    init {
        keys.forEach {
            addVariable(ValueType.String, it)
        }
    }

    override fun loadVariable(variableName: String?, vararg args: String) {
        val pref = AppPreferences.getInstance()
        // Any other name gives a null key, which is still passed to getSpotData.
        val dataKey = when(variableName) {
            "FamousSpotDistance" -> "FamousSpotDataKey"
            "CafeDistance" -> "KeyNearestCafe"
            "GourumetSpotDistance" -> "GourmetSpotPlannerDataKey"
            else -> null
        }
        val data = pref.getSpotData(dataKey)
        // When there is no data, no value is put.
        data?.let {
            putString(variableName, formatDistance(it.commonSpotData.distance))
        }
    }
}
