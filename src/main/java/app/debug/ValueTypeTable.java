/*
 * Static lookup tables keyed by value names. typeMap gives each name a ValueType of String, Number
 * or Boolean, and choiceMap gives some names an array of sample strings. The static initializer
 * fills both maps once, when the class is first used. getChoiceMap exposes choiceMap, while
 * typeMap is private with no accessor in the class. Every name in choiceMap also has an entry in
 * typeMap, but its choices are strings even where the type is Number or Boolean.
 */
package app.debug;

import app.collector.ValueType;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract with only static members, so it acts as a holder and cannot be instantiated directly.
 */
public abstract class ValueTypeTable {
    /**
     * Raw Map from name to ValueType. Lookups need the exact spelling and case, for example
     * IsHoliDay, and iteration order is unspecified.
     */
    private static Map typeMap;
    /**
     * Raw Map from name to String[]; callers get Object values and must cast them to String[].
     */
    private static Map choiceMap;

    /**
     * Returns the live static map, not a copy, so a caller's put or remove changes what every
     * later caller sees.
     */
    public static Map getChoiceMap() {
        return ValueTypeTable.choiceMap;
    }

    static {
        ValueTypeTable.typeMap = new HashMap();
        ValueTypeTable.choiceMap = new HashMap();
        // Most numeric names get the single choice "0".
        ValueTypeTable.choiceMap.put("Horoscope", new String[]{"0"});
        ValueTypeTable.choiceMap.put("ScheduleCount", new String[]{"0"});
        // The next put on the same key replaces this entry, so Schedule ends up with the
        // two-element array.
        ValueTypeTable.choiceMap.put("Schedule", new String[]{"予定"});
        ValueTypeTable.choiceMap.put("Schedule", new String[]{"予定", "予定2"});
        ValueTypeTable.choiceMap.put("Weather", new String[]{"0"});
        ValueTypeTable.choiceMap.put("WeatherCategoryMid", new String[]{"0"});
        ValueTypeTable.choiceMap.put("WeatherCategoryLarge", new String[]{"0"});
        // Temperature has two choices although its type is Number.
        ValueTypeTable.choiceMap.put("Temperature", new String[]{"0", "0"});
        ValueTypeTable.choiceMap.put("MaxTemperature", new String[]{"0"});
        ValueTypeTable.choiceMap.put("MinTemperature", new String[]{"0"});
        ValueTypeTable.choiceMap.put("RemainAmountOfStorage", new String[]{"0"});
        ValueTypeTable.choiceMap.put("AmountOfStorage", new String[]{"0"});
        // The weather-category names are Boolean in typeMap yet offer two text choices.
        ValueTypeTable.choiceMap.put("InWeatherCategoryLarge", new String[]{"晴れ", "雨"});
        ValueTypeTable.choiceMap.put("InWeatherCategoryMid", new String[]{"晴れ", "雨"});
        // InWeatherTargetDay adds a leading "1" before the same two text choices.
        ValueTypeTable.choiceMap.put("InWeatherTargetDay", new String[]{"1", "晴れ", "雨"});
        // RainProbability uses "1" rather than "0" as its only choice.
        ValueTypeTable.choiceMap.put("RainProbability", new String[]{"1"});
        ValueTypeTable.choiceMap.put("InDayOfWeek", new String[]{"月", "火"});
        ValueTypeTable.choiceMap.put("NetworkUsage", new String[]{"0"});
        ValueTypeTable.choiceMap.put("NetworkUsageFormatString", new String[]{"0"});
        // Type entries start here. Each put maps a name to one ValueType, and a later put for the
        // same name overwrites it.
        ValueTypeTable.typeMap.put("AnniversaryDay", ValueType.String);
        ValueTypeTable.typeMap.put("TodayFlower", ValueType.String);
        ValueTypeTable.typeMap.put("TodayFlowerWord", ValueType.String);
        ValueTypeTable.typeMap.put("BatteryLevel", ValueType.Number);
        ValueTypeTable.typeMap.put("BatteryLevelRough", ValueType.Number);
        ValueTypeTable.typeMap.put("IsHoliDay", ValueType.Boolean);
        ValueTypeTable.typeMap.put("Month", ValueType.Number);
        ValueTypeTable.typeMap.put("Date", ValueType.Number);
        ValueTypeTable.typeMap.put("Hour", ValueType.Number);
        ValueTypeTable.typeMap.put("Minute", ValueType.Number);
        ValueTypeTable.typeMap.put("CurrentTime", ValueType.Number);
        ValueTypeTable.typeMap.put("DayOfWeek", ValueType.String);
        ValueTypeTable.typeMap.put("TimePeriod", ValueType.String);
        ValueTypeTable.typeMap.put("Hour12Clock", ValueType.Number);
        // InDayOfWeek is Boolean, while DayOfWeek above is String.
        ValueTypeTable.typeMap.put("InDayOfWeek", ValueType.Boolean);
        ValueTypeTable.typeMap.put("TimeString", ValueType.String);
        ValueTypeTable.typeMap.put("DayType", ValueType.Number);
        ValueTypeTable.typeMap.put("Weekend", ValueType.String);
        ValueTypeTable.typeMap.put("IsWeekend", ValueType.Boolean);
        ValueTypeTable.typeMap.put("Horoscope", ValueType.Number);
        ValueTypeTable.typeMap.put("HoroscopeMoney", ValueType.Number);
        ValueTypeTable.typeMap.put("HoroscopeWork", ValueType.Number);
        ValueTypeTable.typeMap.put("HoroscopeLove", ValueType.Number);
        ValueTypeTable.typeMap.put("AstrologicalSign", ValueType.String);
        ValueTypeTable.typeMap.put("NewsTitle", ValueType.String);
        ValueTypeTable.typeMap.put("NewsUserKeyword", ValueType.String);
        ValueTypeTable.typeMap.put("TodayStepCount", ValueType.Number);
        ValueTypeTable.typeMap.put("AverageStepCount", ValueType.Number);
        ValueTypeTable.typeMap.put("TargetStepPercent", ValueType.Number);
        ValueTypeTable.typeMap.put("YesterdayStepCount", ValueType.Number);
        ValueTypeTable.typeMap.put("ScheduleCount", ValueType.Number);
        // Schedule is Boolean, while ScheduleCount and the schedule time entries are Number.
        ValueTypeTable.typeMap.put("Schedule", ValueType.Boolean);
        ValueTypeTable.typeMap.put("ScheduleRemainTime", ValueType.Number);
        ValueTypeTable.typeMap.put("ScheduleTime", ValueType.Number);
        ValueTypeTable.typeMap.put("ScheduleAfterTime", ValueType.Number);
        ValueTypeTable.typeMap.put("IsAlldaySchedule", ValueType.Boolean);
        ValueTypeTable.typeMap.put("GreetingType", ValueType.String);
        ValueTypeTable.typeMap.put("StayTime", ValueType.Number);
        ValueTypeTable.typeMap.put("Weather", ValueType.String);
        ValueTypeTable.typeMap.put("WeatherCategoryMid", ValueType.String);
        ValueTypeTable.typeMap.put("WeatherCategoryLarge", ValueType.String);
        // WeatherContinuous is a Number, while the Weather name entries around it are String.
        ValueTypeTable.typeMap.put("WeatherContinuous", ValueType.Number);
        ValueTypeTable.typeMap.put("CurrentTemperature", ValueType.Number);
        ValueTypeTable.typeMap.put("Temperature", ValueType.Number);
        ValueTypeTable.typeMap.put("CurrentProbability", ValueType.Number);
        ValueTypeTable.typeMap.put("InWeatherCategoryMid", ValueType.Boolean);
        ValueTypeTable.typeMap.put("InWeatherCategoryLarge", ValueType.Boolean);
        ValueTypeTable.typeMap.put("MaxTemperature", ValueType.Number);
        ValueTypeTable.typeMap.put("MinTemperature", ValueType.Number);
        ValueTypeTable.typeMap.put("InWeatherTargetDay", ValueType.Boolean);
        ValueTypeTable.typeMap.put("RainProbability", ValueType.Number);
        ValueTypeTable.typeMap.put("Zassetsu", ValueType.String);
        // RemainAmountOfStorage is typed String and AmountOfStorage Number, though both offer the
        // choice "0".
        ValueTypeTable.typeMap.put("RemainAmountOfStorage", ValueType.String);
        ValueTypeTable.typeMap.put("AmountOfStorage", ValueType.Number);
        ValueTypeTable.typeMap.put("NetworkUsage", ValueType.Number);
        ValueTypeTable.typeMap.put("NetworkUsageDate", ValueType.Number);
        ValueTypeTable.typeMap.put("NetworkUsageFormatString", ValueType.String);
        ValueTypeTable.typeMap.put("ReturnHomeTime", ValueType.Number);
        ValueTypeTable.typeMap.put("AverageReturnHomeTime", ValueType.Number);
        ValueTypeTable.typeMap.put("ReturnHomeDays", ValueType.Number);
        ValueTypeTable.typeMap.put("GetoutHomeTime", ValueType.Number);
        ValueTypeTable.typeMap.put("AverageGetoutHomeTime", ValueType.Number);
        ValueTypeTable.typeMap.put("GetoutHomeDays", ValueType.Number);
        ValueTypeTable.typeMap.put("AverageWakeupTime", ValueType.Number);
        ValueTypeTable.typeMap.put("WakeupTime", ValueType.Number);
        ValueTypeTable.typeMap.put("AverageGoSleepTimeDiff", ValueType.Number);
        // These two keys already map to Number above, so putting the same type again leaves the
        // map unchanged.
        ValueTypeTable.typeMap.put("BatteryLevel", ValueType.Number);
        ValueTypeTable.typeMap.put("BatteryLevelRough", ValueType.Number);
        ValueTypeTable.typeMap.put("LastCharge", ValueType.Number);
        ValueTypeTable.typeMap.put("InHome", ValueType.Boolean);
        ValueTypeTable.typeMap.put("InOffice", ValueType.Boolean);
        ValueTypeTable.typeMap.put("IsHomeSetting", ValueType.Boolean);
        ValueTypeTable.typeMap.put("FamousSpotID", ValueType.String);
        // FamousSpotGenreID is Boolean, while the other ID entries, such as FamousSpotID and
        // EventGenreID, are String.
        ValueTypeTable.typeMap.put("FamousSpotGenreID", ValueType.Boolean);
        ValueTypeTable.typeMap.put("GourumetSpotID", ValueType.String);
        ValueTypeTable.typeMap.put("NightSpot", ValueType.String);
        ValueTypeTable.typeMap.put("ServiceArea", ValueType.String);
        ValueTypeTable.typeMap.put("TodayShakeCount", ValueType.Number);
        ValueTypeTable.typeMap.put("ContinuousShakeCount", ValueType.Number);
        ValueTypeTable.typeMap.put("EventID", ValueType.String);
        ValueTypeTable.typeMap.put("EventName", ValueType.String);
        ValueTypeTable.typeMap.put("EventKana", ValueType.String);
        ValueTypeTable.typeMap.put("EventGenre", ValueType.String);
        ValueTypeTable.typeMap.put("EventPlace", ValueType.String);
        ValueTypeTable.typeMap.put("EventGenreID", ValueType.String);
        ValueTypeTable.typeMap.put("EventRemainDay", ValueType.Number);
        ValueTypeTable.typeMap.put("Prefecture", ValueType.String);
        ValueTypeTable.typeMap.put("IsGpsSetting", ValueType.Boolean);
        // The stock and exchange value entries are String, and the StockIs… flags below are
        // Boolean.
        ValueTypeTable.typeMap.put("StockPrice", ValueType.String);
        ValueTypeTable.typeMap.put("StockPriceCompanyRead", ValueType.String);
        ValueTypeTable.typeMap.put("StockChangePrice", ValueType.String);
        ValueTypeTable.typeMap.put("StockUpdateTime", ValueType.String);
        ValueTypeTable.typeMap.put("ExchangeCountry", ValueType.String);
        ValueTypeTable.typeMap.put("ExchangeCurrencyUnit", ValueType.String);
        ValueTypeTable.typeMap.put("StockType", ValueType.String);
        ValueTypeTable.typeMap.put("StockChangeStatus", ValueType.String);
        ValueTypeTable.typeMap.put("StockIsStopHigh", ValueType.Boolean);
        ValueTypeTable.typeMap.put("StockIsStopLow", ValueType.Boolean);
        ValueTypeTable.typeMap.put("StockIsYearHigh", ValueType.Boolean);
        ValueTypeTable.typeMap.put("StockIsYearLow", ValueType.Boolean);
        // Last entry; as with any HashMap, a name missing from typeMap gives null from get().
        ValueTypeTable.typeMap.put("StockIsClose", ValueType.Boolean);
    }
}
