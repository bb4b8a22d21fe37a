/*
 * Builds the weather data shown on a deck card and turns single entries into colored text. The
 * init block reads the latest stored location and, only when the consent check for WeatherPlanner
 * passes, fills the hourly today/tomorrow list and the weekly list from WeatherDao. It also walks
 * the planner's candidate locations to get a weekly list for a scheduled place. Each WeatherData
 * record becomes a WeatherItem, whose dateSpan, formatDateSpan and tempSpan build
 * SpannableStringBuilder text for display. Within this class the lists are only filled in the
 * constructor.
 */
package deck.weather

import android.content.Context
import android.location.Location
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.consent.ConsentPreferenceManager
import app.db.LocationDb
import app.db.WeatherDao
import app.util.JapaneseText
import app.util.DebugLog
import app.list.ListItem
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner
import jp.co.welrirel.android.emopar.planner.weather.WeatherTopicPlanner
import jp.co.welrirel.android.environment.R
import jp.co.welrirel.android.environment.db.data.LocationData
import jp.co.welrirel.android.environment.db.data.WeatherData
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class DeckWeatherHolderData(context: Context) : ListItem(context) {
    /**
     * One display row; buildDailyItems also uses it as a heading row with only dateStr set and
     * icon 0. formatDateSpan parses dateStr, so it must be in "d(E)" form, optionally preceded by
     * the today string and a space.
     */
    class WeatherItem(
        val area: String, val dateStr: String, val iconRes: Int,
        val weatherStr: String, val maxTemp: Float, private val minTemp: Float, val pop: String, val url: String?
    ) {
        /**
         * Same as formatDateSpan without the outer today label.
         */
        fun dateSpan(context: AppCompatActivity, mCardBgWeather: Boolean): SpannableStringBuilder {
            return formatDateSpan(context, mCardBgWeather, false)
        }

        /**
         * Splits dateStr into day number and weekday and appends them piece by piece, coloring
         * each piece with its own span from the current offset to the new end. Example: "5(土)"
         * gives "5(土)", or "5\n(土)" when mCardBgWeather is true, with 土 in the Saturday color;
         * with includeTodayLabel the result is wrapped as the today string plus "(" and a closing
         * ")".
         */
        fun formatDateSpan(context: AppCompatActivity, mCardBgWeather: Boolean, includeTodayLabel: Boolean): SpannableStringBuilder {
            var dateRaw = dateStr
            // Weekly items for today carry the today string, a space and the "d(E)" text, so the
            // part after the first space is used; a value without a space would make index 1
            // throw.
            if (dateStr.contains(context.resources.getString(R.string.deck_weather_today))) {
                val detailColumn = dateStr.split(" ")
                dateRaw = detailColumn[1]
            }

            // 括弧で分割
            val detailText = Pattern.compile("[()]").split(dateRaw)
            val result = SpannableStringBuilder()

            // ラベル指定時は「今日」ラベルを追加
            var offset = 0
            if (includeTodayLabel) {
                result.append(context.resources.getString(R.string.deck_weather_today) + "(")
                result.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_black_primary)),
                    0, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Later spans start here so the label keeps its own color.
                offset = result.length
            }

            // 日付と開き括弧
            var temp = detailText[0] + (if (mCardBgWeather) "\n(" else "(")
            result.append(temp)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps this span from growing over text appended later,
            // which is why each part is appended before its span is set.
            result.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_secondary_small)),
                offset, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )


            // 曜日（土曜・日曜は色を変える）
            offset = result.length
            // Requires a "(" in the date text: "5(土)" splits into "5" and "土", while text with no
            // parenthesis has no index 1 and throws.
            result.append(detailText[1])
            var colorId = R.color.deck_weather_color_secondary_small
            // Only an exact one-character weekday matches; any other value keeps the default small
            // secondary color.
            if (detailText[1] == "土") {
                colorId = R.color.deck_weather_color_secondary_sat
            } else if (detailText[1] == "日") {
                colorId = R.color.deck_weather_color_attention
            }
            result.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, colorId)),
                offset,
                result.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 閉じ括弧
            offset = result.length
            result.append(")")
            result.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_secondary_small)),
                offset, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 「今日」ラベル表示の場合の閉じ括弧
            offset = result.length
            // offset is taken before this check so the label's closing parenthesis gets the label
            // color, matching its opening one.
            if (includeTodayLabel) {
                result.append(")")
                result.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_black_primary)),
                    offset, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return result
        }

        /**
         * Builds "max / min" with max in the attention color, the separator in the card text color
         * and min in the secondary color; the ℃ suffix is left out when mCardBgWeather is true.
         * toInt truncates toward zero, so maxTemp 23.7 and minTemp -0.5 give "23℃ / 0℃".
         */
        fun tempSpan(context: AppCompatActivity, mCardBgWeather: Boolean): SpannableStringBuilder {
            val result = SpannableStringBuilder()
            result.append(maxTemp.toInt().toString())
            if (!mCardBgWeather) result.append("℃")
            context.resources
            result.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.deck_weather_color_attention
                    )
                ), 0, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val offset = result.length
            result.append(" / ")
            result.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_card_text)),
                offset, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val index = result.length
            result.append(minTemp.toInt().toString())
            if (!mCardBgWeather) result.append("℃")
            result.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context.applicationContext, R.color.deck_weather_color_black_secondary)),
                index, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return result
        }
    }

    /**
     * One list per candidate location tried in init, in candidate order; all but the last are
     * empty because the loop stops at the first candidate that yields items.
     */
    val scheduleWeather: MutableList<ArrayList<WeatherItem>> = mutableListOf<ArrayList<WeatherItem>>()

    /**
     * 予定に使用する場所情報
     */
    var scheduleLocations: List<WeatherTopicPlanner.TopicCandidate> = emptyList<WeatherTopicPlanner.TopicCandidate>()
        /**
         * Only assigned inside this class, from WeatherTopicPlanner.collectCandidates when the
         * consent check passes.
         */
        private set

    /**
     * 今日・明日の時間ごとの天気情報
     */
    val dailyWeather: List<WeatherItem?>

    /**
     * 週間天気のリスト
     */
    val weeklyWeather: List<WeatherItem?>

    /**
     * デッキ天気用 WeatherItem を構築する
     *
     * @param context Context インスタンス
     */
    init {
        val pref: ConsentPreferenceManager = ConsentPreferenceManager.getInstance(context)
        // If no location is stored, dailyWeather and weeklyWeather stay empty, while schedule
        // candidates are still processed.
        val locationData: LocationData? = LocationDb.getLatestLocationData(context)

        // dailyWeather is a val, so every branch must assign it exactly once; each fallback uses
        // an empty list.
        if (pref.isFullyAgreedFor(WeatherPlanner::class.java.getName())) {
            if (locationData != null) {
                this.dailyWeather =
                    this.buildDailyItems(locationData.location)
            } else {
                this.dailyWeather = emptyList()
            }
        } else {
            DebugLog.d("DeckWeatherHolderData", "plannerPreference disabled")
            this.dailyWeather = emptyList()
        }

        // The same consent check is repeated for the weekly and schedule lists.
        if (pref.isFullyAgreedFor(WeatherPlanner::class.java.getName())) {
            // filterIsInstance drops any element that is not a TopicCandidate, including nulls.
            scheduleLocations = WeatherTopicPlanner.collectCandidates(context).filterIsInstance<WeatherTopicPlanner.TopicCandidate>()
            if (!this.scheduleLocations.isEmpty()) {
                for (candidate in this.scheduleLocations) {
                    scheduleWeather.add(
                        this.buildWeeklyItems(candidate.location)
                    )
                    // Stops at the first candidate with weekly data; with three candidates where
                    // only the second has data, scheduleWeather ends as [empty, items] and the
                    // third is never queried.
                    if (!scheduleWeather.last().isEmpty()) {
                        break
                    }
                }
            }
            if (locationData != null) {
                this.weeklyWeather =
                    this.buildWeeklyItems(locationData.location)
            } else {
                this.weeklyWeather = emptyList()
            }
        } else {
            DebugLog.d("DeckWeatherHolderData", "plannerPreference disabled")
            this.weeklyWeather = emptyList()
        }
    }

    /**
     * 天気コードから天気アイコンのリソースIDを取得する
     *
     * @param code 天気コード
     * @return 天気アイコンのリソースID
     */
    private fun weatherIconResId(code: Int): Int {
        var code = code
        // Code 600 shares the icon of code 100.
        if (code == 600) {
            code = 100
        }
        // Icons are looked up by name at runtime as deck_weather_icon_ plus the code;
        // getIdentifier returns 0 when no such drawable exists.
        val resourceName = "deck_weather_icon_" + code
        var resId = context.getResources().getIdentifier(
            resourceName, "drawable",
            context.packageName
        )
        // The fallback maps the code to a range base: 200–299 to 200, 300–399 to 300, 400–499 to
        // 400, 550–599 to 550, 850–899 to 850, other codes of 200 or more to 200, and codes under
        // 200 to 100. For example, 312 without an icon retries as 300, and 520 retries as 200.
        if (resId == 0) {
            // 該当アイコンがない場合の代替コード
            if (code >= 200) {
                if (code in 200..299) {
                    code = 200
                } else if (code in 300..399) {
                    code = 300
                } else if (code in 400..499) {
                    code = 400
                } else if (code in 550..599) {
                    code = 550
                } else if (code in 850..899) {
                    code = 850
                } else {
                    code = 200
                }
            } else {
                code = 100
            }
            // This second lookup is not checked, so the result is still 0 if the fallback icon is
            // missing too.
            resId = context.resources.getIdentifier("deck_weather_icon_" + code, "drawable", context.packageName)
        }
        return resId
    }


    /**
     * 今日・明日の時間ごとの天気アイテムを構築する
     *
     * @param location 位置情報
     * @return 天気アイテムのリスト
     */
    private fun buildDailyItems(location: Location): ArrayList<WeatherItem> {
        val items: ArrayList<WeatherItem> = ArrayList<WeatherItem>()

        // Only WeatherData elements are kept; an empty result returns the empty list at once.
        val weatherList: MutableList<WeatherData> = WeatherDao.getPointWeather(context, location).filterIsInstance<WeatherData>().toMutableList()
        if (weatherList.isEmpty()) return items
        var d = Locale.getDefault()
        // Days are compared by day-of-month text only, such as "14" for today and "15" for
        // tomorrow; tomorrow is found by adding 86,400,000 ms (24 hours) to now.
        val sdf = SimpleDateFormat("d", d)
        val strToday = sdf.format(System.currentTimeMillis())
        val strTomorrow = sdf.format(System.currentTimeMillis() + 86400000L)
        var hasTomorrow = false
        // Records keep the order returned by WeatherDao, and the heading goes where the first
        // tomorrow record appears, so the days are only separated cleanly when today's records
        // come first.
        for (weather in weatherList) {
            val targetTimestamp = weather.targetTimeStamp
            val dateStr: String? = sdf.format(targetTimestamp)
            // 今日・明日の天気のみ扱う
            if (strToday != dateStr && strTomorrow != dateStr) {
                continue
            }

            // hasTomorrow allows only one heading; it is added before the locale check, so it
            // appears even if that record itself is then skipped.
            if (!hasTomorrow && strTomorrow == dateStr) {
                // 明日の最初の天気の前に見出しを追加する
                val dateFormat = this.context.getResources()
                    .getString(R.string.weather_data_label_tomorrow)
                items.add(WeatherItem("", dateFormat, 0, "", 0f, 0f, "", ""))
                hasTomorrow = true
            }

            // 地名がなければスキップ
            val placeWeather = weather.locale ?: continue

            // 時刻（XX時）
            val day = Locale.getDefault()
            run {
                // Hour label in 24-hour form without padding, such as 9 or 15 followed by 時.
                val dateFormat = SimpleDateFormat("H時", day)
                    .format(targetTimestamp)

                // （最高気温）
                val maxTemp = weather.maxTemp


                // （天気アイコン）
                val weatherNo = weatherIconResId(weather.weatherCode)

                // （降水確率）
                val precipi = "${weather.rainProbability}％"


                // Hourly rows have no weather text and an empty url; maxTemp fills both
                // temperature fields.
                items.add(
                    WeatherItem(
                        placeWeather,
                        dateFormat!!,
                        weatherNo,
                        "",
                        maxTemp,
                        maxTemp,
                        precipi,
                        ""
                    )
                )
            }
        }
        return items
    }


    /**
     * 週間区切りの天気アイテムを構築する
     *
     * @return 週間区切りのアイテム
     */
    private fun buildWeeklyItems(location: Location): ArrayList<WeatherItem> {
        val items: ArrayList<WeatherItem> = ArrayList<WeatherItem>()

        // Only WeatherData elements are kept; an empty result returns the empty list at once.
        val weeklyList: MutableList<WeatherData> = WeatherDao.getWeeklyWeather(context, location).filterIsInstance<WeatherData>().toMutableList()
        if (weeklyList.isEmpty()) return items


        // 週間天気アイテムとして構築
        for (data in weeklyList) {
            // TARGETTIME：日時
            val targetTimestamp = data.targetTimeStamp

            // 1日より前のデータは省く
            val current = System.currentTimeMillis()
            // Drops records more than one day in the past: a record 25 hours old is skipped, one
            // 23 hours old is kept, and any future record gives a negative difference and is kept.
            if (current - targetTimestamp > TimeUnit.DAYS.toMillis(1L)) {
                continue
            }
            // LOCALE：場所
            val placeWeather = data.locale ?: continue


            // MAX：最高気温
            val tempMax = data.maxTemp

            // MIN：最低気温
            val tempMin = data.minTemp

            // WEATHER：天気情報の文字列
            val weatherStr = data.description

            // ICON：天気アイコンリソース名を deck_weather_icon_ 形式に置き換える
            val iconRes = data.icon
            // The stored icon name is rewritten to the deck prefix, so fullscreen_icons_weather100
            // becomes deck_weather_icon_100, then resolved to a drawable id, which is 0 when no
            // such drawable exists.
            var iconName: String? = null
            if (iconRes != null) {
                iconName =
                    iconRes.replace("fullscreen_icons_weather", "deck_weather_icon_")
            }
            val iconResId: Int = context.getResources()
                .getIdentifier(iconName, "drawable", context.getPackageName())

            // TARGETTIME の変換：❍日（曜日）
            var dateStr = JapaneseText.relativeDate(targetTimestamp, "d(E)")
            // For today the text becomes the today string, a space and the "d(E)" date, the form
            // that formatDateSpan splits at the space.
            if (dateStr == context.getResources().getString(R.string.deck_weather_today)) {
                dateStr += " " + JapaneseText.formatRelativeDate(
                    targetTimestamp, "d(E)",
                    listOf(0)
                )
            }

            // 降水確率（％表記）
            val precipitation = "${data.rainProbability}％"

            // URL
            val url = data.url

            // The !! on dateStr and weatherStr throws NullPointerException when either is null,
            // which aborts building the whole list.
            val item: WeatherItem = WeatherItem(
                placeWeather,
                dateStr!!,
                iconResId,
                weatherStr!!,
                tempMax,
                tempMin,
                precipitation,
                url
            )
            items.add(item)
        }
        return items
    }

    /**
     * 週間天気アイテムが 0 件か
     *
     * @return 実アイテムが 0 の時は true
     */
    override fun isEmpty(): Boolean {
        // Only the weekly list decides emptiness; dailyWeather and scheduleWeather are not
        // checked.
        return weeklyWeather.isEmpty()
    }
}
