/*
 * Publishes daily weather, weather comments and the current weather-code description as variables.
 * Eleven daily names share updateWeatherValues, which reads WeatherDao once for the requested day
 * offset. When data exists it stores all eleven under the same option suffix, so the first request
 * fills the cache for the rest. The two comment names read a WeatherData object kept in
 * AppPreferences and pass it through getWeatherComment, which WeatherRequestCollector also uses.
 * Missing daily readings are stored as null so readers get NullDataException.
 */
package app.collector;

import android.content.Context;

import java.util.Calendar;

import app.db.WeatherDao;
import app.util.DebugLog;
import app.weather.WeatherCodeTable;
import jp.co.welrirel.android.environment.db.data.WeatherData;
import settings.AppPreferences;

class WeatherCollector extends AbstractDataCollector {
    private final Context context;

    WeatherCollector(Context context) {
        this.context = context;
        addVariable(ValueType.String, "Weather");
        addVariable(ValueType.String, "WeatherCategoryMid");
        addVariable(ValueType.String, "WeatherCategoryLarge");
        addVariable(ValueType.Number, "MaxTemperature");
        addVariable(ValueType.Number, "MinTemperature");
        addVariable(ValueType.Number, "FeelMaxTemperature");
        addVariable(ValueType.Number, "FeelMinTemperature");
        addVariable(ValueType.Number, "FeelMaxTemperatureDiff");
        addVariable(ValueType.Number, "FeelMinTemperatureDiff");
        addVariable(ValueType.Number, "RainProbability");
        addVariable(ValueType.Number, "UVLevel");
        addVariable(ValueType.String, "WeatherComment");
        addVariable(ValueType.String, "WeatherCommentShort");
        addVariable(ValueType.String, "Weather3Hour");
    }

    /**
     * 0時〜2時台に翌日の天気を要求された場合は当日の天気を使う。
     * @param schedule_option Incoming day value.
     * @return Updated date value.
     */
    private int adjustForDayOffset(int schedule_option) {
        // Uses the device's local hour: a request for offset 1 at 01:30 becomes 0, at 03:00 it
        // stays 1, and other offsets pass through unchanged.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (schedule_option == 1 && hour <= 2) {
            DebugLog.debugLog("WeatherCollector", "Request weather is tomorrow, but use today weather.");
            schedule_option = 0;
        }
        return schedule_option;
    }

    /**
     * 気象データに含まれる気象コメントを取得する
     * @return 気象コメント。該当するコメントが無い場合は全角スペース
     */
    static public String getWeatherComment(WeatherData weather, int schedule_option, boolean getSummaryComment) {
        String weatherComment = null;
        // The comment is used only when the requested day equals getCommentDayIndex, e.g.
        // requesting 1 when the index is 0 gives the fallback.
        if (weather != null  && schedule_option == getCommentDayIndex(weather)) {
            weatherComment = weather.getComment();
        }
        if (weatherComment == null) {
            // データが無いときは空文字ではなく全角スペースとする
            weatherComment = "　";
        } else {
            if (getSummaryComment) {
                // 「。」区切りで先頭のみを返す
                weatherComment = weatherComment.split("。")[0];
            }
        }
        return weatherComment;
    }

    /**
     * WeatherDataに含まれる気象コメントが参照しているindexを取得する
     *
     * コメントが "今日"で始まる場合は 0、"明日"で始まる場合は 1とする。
     *
     * それ以外は、コメントの取得時刻が 4時〜17時台の場合は
     * 0 (本日)のコメントとし、それ以外は 1 (翌日)とする。
     *
     * @param weatherData the data of weather
     * @return 0 or 1
     */
    static private int getCommentDayIndex(WeatherData weatherData) {
        if (weatherData == null) {
            return 0;
        }
        String comment = weatherData.getComment();
        if (comment == null) {
            return 0;
        }
        // コメントの日付部分が"今日"もしくは"明日"で始まる場合がある
        if (comment.startsWith("今日")) {
            return 0;
        } else if (comment.startsWith("明日")) {
            return 1;
        }
        // Only reached for comments without a day prefix; the hour is read in the device's default
        // time zone, so 17:59 gives 0 and 18:00 or 03:59 gives 1.
        long commentTime = weatherData.getCommentTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(commentTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        DebugLog.debugLog("WeatherCollector", "weather comment date hour " + hour);
        // 4時〜17時台に取得したコメントは当日、それ以外は次の日のもの
        return ((3 < hour) && (hour < 18)) ? 0 : 1;
    }

    private void updateWeatherValues(String... schedule_option) {
        // With no option nothing is stored, so the triggering getter throws
        // UnknownVariableException.
        if (schedule_option.length < 1) {
            DebugLog.logError("WeatherCollector", "Unexpected schedule option count:" + schedule_option.length);
            return;
        }
        try {
            // The adjusted offset picks the data, but values are stored under the original
            // options, so a "1" requested shortly after midnight keeps its key while holding the
            // current day's weather.
            int dateOffset = adjustForDayOffset(Integer.parseInt(schedule_option[0]));
            WeatherData weatherData = WeatherDao.getWeatherForDay(context, dateOffset);
            // No data for the day stores nothing, so the triggering getter throws
            // UnknownVariableException; a non-numeric option is logged and has the same result.
            if (weatherData != null) {
                putString("Weather", weatherData.getDescription(), schedule_option);
                putString("WeatherCategoryMid", weatherData.getSubCategory(), schedule_option);
                putString("WeatherCategoryLarge", weatherData.getMainCategory(), schedule_option);
                float old_maxTemp = weatherData.getMaxTemp();
                // -999 marks a missing temperature and is stored as null.
                putNumber("MaxTemperature", (old_maxTemp == -999.0F) ? null : old_maxTemp, schedule_option);
                float old_minTemp = weatherData.getMinTemp();
                putNumber("MinTemperature", (old_minTemp == -999.0F) ? null : old_minTemp, schedule_option);
                float old_feelMaxTemp = weatherData.getFeelMaxTemp();
                putNumber("FeelMaxTemperature", (old_feelMaxTemp == -999.0F) ? null : old_feelMaxTemp, schedule_option);
                float old_feelMinTemp = weatherData.getFeelMinTemp();
                putNumber("FeelMinTemperature", (old_feelMinTemp == -999.0F) ? null : old_feelMinTemp, schedule_option);

                // Each difference needs both readings, e.g. feel max 30 and max 28 store 2;
                // otherwise null.
                if ((old_feelMaxTemp != -999.0F) && (old_maxTemp != -999.0F)) {
                    putNumber("FeelMaxTemperatureDiff", old_feelMaxTemp - old_maxTemp, schedule_option);
                } else {
                    putNumber("FeelMaxTemperatureDiff", null, schedule_option);
                }

                if ((old_feelMinTemp != -999.0F) && (old_minTemp != -999.0F)) {
                    putNumber("FeelMinTemperatureDiff", old_feelMinTemp - old_minTemp, schedule_option);
                } else {
                    putNumber("FeelMinTemperatureDiff", null, schedule_option);
                }

                // Rain probability and UV use -1 as their missing marker.
                float old_popLevel = weatherData.getRainProbability();
                putNumber("RainProbability", old_popLevel == -1.0F ? null : old_popLevel, schedule_option);
                float old_uvLevel = weatherData.getUVLevel();
                putNumber("UVLevel", old_uvLevel == -1.0F ? null : old_uvLevel, schedule_option);
            }
        } catch (NumberFormatException e) {
            DebugLog.logErrorWithStack("WeatherCollector", "Weather option is not number:", e);
        }
    }

    @Override
    void loadVariable(String key, String... option) {
        // Any of the eleven daily names refreshes all of them at once.
        switch (key) {
            case "MaxTemperature":
            case "MinTemperature":
            case "Weather":
            case "WeatherCategoryMid":
            case "WeatherCategoryLarge":
            case "FeelMaxTemperature":
            case "FeelMinTemperature":
            case "FeelMaxTemperatureDiff":
            case "FeelMinTemperatureDiff":
            case "RainProbability":
            case "UVLevel":
                updateWeatherValues(option);
                break;

            case "WeatherComment":
            {
                WeatherData weather = (WeatherData)AppPreferences.getInstance().getObject("WeatherDataKey");
                // A missing option throws ArrayIndexOutOfBoundsException and a non-numeric one
                // NumberFormatException; through load these reach the listener's onError, and
                // through a getter they propagate.
                int dayIndex = Integer.parseInt(option[0]);
                putString(key, getWeatherComment(weather, dayIndex, false), option);
                break;
            }
            case "WeatherCommentShort":
            {
                WeatherData weather = (WeatherData)AppPreferences.getInstance().getObject("WeatherDataKey");
                int dayIndex = Integer.parseInt(option[0]);
                putString(key, getWeatherComment(weather, dayIndex, true), option);
                break;
            }
            case "Weather3Hour": {
                int weatherCode = WeatherDao.getCurrentWeatherCode(context);
                // Stored under the bare name, ignoring options.
                putString(key, WeatherCodeTable.lookup(weatherCode).getDescription());
                break;
            }
        }
    }
}
