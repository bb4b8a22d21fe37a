/*
 * Fills the local news title, category and place variables from a LocalNewsData object saved under
 * LocalNewsSpeakData. The place phrase depends on a saved priority mode. Only the requested key is
 * put on each call, and the object is read anew every time.
 */
package app.collector

import android.content.Context
import app.citycode.CityCodeExplorer
import app.db.HomesDao
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import settings.AppPreferences

/**
 * 地域ニュースの読み上げ変数。
 * 保存済みの [LocalNewsData] からタイトル・場所・カテゴリを取り出して設定する。
 */
class LocalNewsSpeak(
    private val context: Context
) : app.collector.AbstractDataCollector() {

    override fun loadVariable(key: String?, vararg params: String) {
        // A missing record yields empty strings for all three keys, not null.
        val newsData: LocalNewsData? = AppPreferences.getInstance()
            .getObject("LocalNewsSpeakData") as LocalNewsData?
        when (key) {
            "NewsLocalTitle"    -> putString(key, newsData?.title_tts.orEmpty())
            "NewsLocalCategory" -> putString(key, newsData?.class_type.orEmpty())
            "NewsLocalPlace"    -> putString(key, placeText(newsData))
        }
    }

    private fun placeText(local: LocalNewsData?): String {
        val data = local ?: return ""
        val placeMode: Int = AppPreferences.getInstance()
            .getInt("LocalNewsSpeakDataPriority")
        // Mode 1 gives the home area (sports news says 地元 instead), 2 the workplace, 3 この近く when
        // HomesDao reports a speakable place, 5 and 6 the bare prefecture, 7 and 8 the prefecture
        // with a prefix; unknown modes give an empty string.
        return when (placeMode) {
            1 ->
                if (data.class_type == "スポーツ") "地元" else "家の近所"
            2 -> "職場の近所"
            3 ->
                if (HomesDao.isNearSpeakablePlace(context)) "この近く" else getPrefWithoutDo(data.pref)
            4 -> {
                // A zero in either coordinate is treated as no position, so the city lookup is
                // skipped and the prefecture is used.
                if (data.latitude == 0.0 || data.longitude == 0.0) {
                    getPrefWithoutDo(data.pref)
                } else {
                    val location = android.location.Location("")
                    location.latitude  = data.latitude
                    location.longitude = data.longitude
                    val cityData = CityCodeExplorer.getInstance(context).lookupCity(location)
                    // A failed city lookup also falls back to the prefecture.
                    cityData?.cityName ?: getPrefWithoutDo(data.pref)
                }
            }
            5,
            6 -> getPrefWithoutDo(data.pref)
            7 -> "出身地の" + getPrefWithoutDo(data.pref)
            8 -> "このあいだ一緒に行った" + getPrefWithoutDo(data.pref)
            else -> ""
        }
    }

    /** 都道府県名の末尾 1 文字を除く。「道」で終わる場合はそのまま返す。 */
    private fun getPrefWithoutDo(pref: String?): String {
        if (pref == null || pref.isEmpty()) return ""
        if (pref.endsWith("道")) return pref
        // For example 東京都 becomes 東京, while 北海道 is kept whole by the check above.
        return pref.substring(0, pref.length - 1)
    }

    companion object {
        private const val KEY_NEWS_LOCAL_PLACE    = "NewsLocalPlace"
        private const val KEY_NEWS_LOCAL_TITLE    = "NewsLocalTitle"
        private const val KEY_NEWS_LOCAL_CATEGORY = "NewsLocalCategory"
    }

    init {
        addVariable(ValueType.String, KEY_NEWS_LOCAL_TITLE)
        addVariable(ValueType.String, KEY_NEWS_LOCAL_PLACE)
        addVariable(ValueType.String, KEY_NEWS_LOCAL_CATEGORY)
    }
}
