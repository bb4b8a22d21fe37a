/*
 * Publishes weather-topic strings for a target day from WeatherDao, using a location, category,
 * timestamp and base word kept in AppPreferences. loadVariable reloads the location from
 * preferences on every call and then dispatches by name to a helper. Most helpers publish several
 * related variables at once, so asking for one name also refreshes the others in its group.
 * Missing data is published as the U+3000 ideographic space for the category and "In" variables.
 * Where no weather data exists, the destination and home-country forecasts are simply not written.
 */
package app.collector;

import android.content.Context;
import android.location.Location;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.format.DateFormatter;
import app.db.MyElementRepository;
import app.db.WeatherDao;
import app.device2.Logger2;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;
import jp.co.welrirel.android.environment.db.data.WeatherData;
import settings.AppPreferences;

/**
 * 天気トピックのデータを提供する。
 *
 */
class WeatherTopicCollector extends AbstractDataCollector {
	private final Context context;
	/**
	 * Maps the stored category key to the display label used for WeatherTopicCategory.
	 */
	private final Map categoryNames = new HashMap() {{
		put("emomemo", "エモメモ");
		put("schedule", "スケジュール");
		put("homecountry", "出身地");
	}};
	/**
	 * Shared by every helper as the forecast location and overwritten at the start of each
	 * loadVariable.
	 */
	private Location location;
	
	WeatherTopicCollector(Context context) {
		this.context = context;
		addVariable(ValueType.String, "WeatherTopicDestinationForecast");
		addVariable(ValueType.String, "WeatherTopicHomeCountryForecast");
		addVariable(ValueType.String, "WeatherTopicSchedule");
		addVariable(ValueType.String, "WeatherTopicDayOfWeek");
		addVariable(ValueType.String, "WeatherTopicCityName");
		addVariable(ValueType.String, "WeatherTopicCategory");
		addVariable(ValueType.String, "InWeatherTopicDescription");
		addVariable(ValueType.String, "InWeatherTopicCategoryLarge");
		addVariable(ValueType.String, "InWeatherTopicCategoryMid");		
		addVariable(ValueType.String, "HomeCountry");
	}
	
	/**
	 * 今日からの日数差を取得
	 * @param timeInMillis 参照する時刻ミリ秒(1970年1月1日午前0時からのオフセット)
	 * @return 今日の0時との日数差
	 */
	private int dayDiff(long timeInMillis){
		// Both instants are cut to local midnight before subtracting. Rounding the day fraction
		// keeps 23- or 25-hour days whole, so a timestamp tomorrow at 15:00 gives 1 and one
		// yesterday gives -1.
		Calendar seletedCalendar = Calendar.getInstance();
		seletedCalendar.setTimeInMillis(timeInMillis);
		seletedCalendar.set(Calendar.HOUR_OF_DAY, 0);
		seletedCalendar.set(Calendar.MINUTE, 0);
		seletedCalendar.set(Calendar.SECOND, 0);
		seletedCalendar.set(Calendar.MILLISECOND, 0);
		long selected = seletedCalendar.getTimeInMillis();
		
		Calendar todayCalendar = Calendar.getInstance();
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		todayCalendar.set(Calendar.MILLISECOND, 0);
		long today = todayCalendar.getTimeInMillis();
		
		long diffMillis = selected - today;
		return (int) Math.round(diffMillis / 86400000.0);		
	}
	
	private void updateWeatherCategory(String... opt) {
		String category = AppPreferences.getInstance().getString("WeatherTopicCategoryKey");
		if (category!=null) {
			category = (String) categoryNames.get(category);
		}
		// An unknown key maps to null as well, so it also ends up as the blank space.
		if (category==null) {
			category = "\u3000";
		}
		
		putString("WeatherTopicCategory", category, opt);
		Logger2.debug("WeatherTopicCollector", "WeatherTopicCategory = "+category);
	}
	
	private void updateHomeCountryForecast(String ...opt) {
		try	{
			// opt[0] is the day offset from today passed to WeatherDao; if no data exists for it,
			// nothing is published.
			int diffDays = Integer.parseInt(opt[0]);
			WeatherData weatherData = WeatherDao.getWeatherForDayAt(context, diffDays, location);
			if (weatherData!=null) {
				putString("WeatherTopicHomeCountryForecast", weatherData.getDescription(), opt);
				Logger2.debug("WeatherTopicCollector", "WeatherTopicHomeCountryForecast = "+weatherData.getDescription());
			}
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithStack("WeatherTopicCollector", "Weather option is not number:", e);
		}
	} // updateHomeCountryForecast
	
	private void updateHomeCountry(String ...opt) {
		String homeCountry = null;
		// Only the first keyword in the "homecountry" category is used; with none, HomeCountry is
		// published as null.
		List homeList=MyElementRepository.getKeywordsByCategories(context, new String[] { "homecountry" });
		if (homeList!=null && !homeList.isEmpty()) {
			MyElementKeyword element = (MyElementKeyword) homeList.get(0);
			homeCountry = element.getWord();
		}
		putString("HomeCountry", homeCountry, opt);
		Logger2.debug("WeatherTopicCollector", "HomeCountry = "+homeCountry);		
	}

	private void updateInWeatherTopicTargetDay(String[] opt) {
		if (opt.length<1) {
			DebugLog.logError("WeatherTopicCollector", "Unexpected schedule option count:"+opt.length);
			return;
		}
		try	{
			int diffDays = Integer.parseInt(opt[0]);
			AppPreferences ap = AppPreferences.getInstance();
			int havedDataDiffDays = ap.getInt("WeatherTopicDataDiffDaysKey");
			// A request for today (0) or tomorrow (1) is served only if it matches the day offset
			// stored with the topic data. For example, a request for "1" while 0 is stored blanks
			// all three values.
			if (diffDays==0||diffDays==1) {
				if (diffDays!=havedDataDiffDays) {
					// 今日or明日で、前回のデータの日付が違ってたら空にする。
					updateInWeatherTopic(0,"\u3000" ,opt);
					updateInWeatherTopic(1,"\u3000" ,opt);
					updateInWeatherTopic(2,"\u3000" ,opt);
					return;
				}
			}
			// -1 means "the stored topic day", recomputed from the saved timestamp relative to
			// today.
			if (diffDays==-1) {
				long beforeTimestamp = ap.getLong("WeatherTopicDataTimestampKey");
				diffDays = dayDiff(beforeTimestamp);
			}
			Logger2.debug("WeatherTopicCollector", "updateInWeatherTopicTargetDay() diffDay = "+diffDays);
			WeatherData weatherData = WeatherDao.getWeatherForDayAt(context, diffDays, location);
			// The three values are always written as a set: description, main category and
			// sub-category.
			if (weatherData!=null) {
				updateInWeatherTopic(0,weatherData.getDescription() ,opt);
				updateInWeatherTopic(1,weatherData.getMainCategory() ,opt);
				updateInWeatherTopic(2,weatherData.getSubCategory() ,opt);
				return;
			}
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithStack("WeatherTopicCollector", "Weather option[0] is not number:", e);
		}
		
		// どの場合でもデータが取得できなかったら空にする。
		updateInWeatherTopic(0,"\u3000" ,opt);
		updateInWeatherTopic(1,"\u3000" ,opt);
		updateInWeatherTopic(2,"\u3000" ,opt);		
	}
	
	
	private void updateWeatherTopicSchedule(String ...opt) {
		AppPreferences ap = AppPreferences.getInstance();
		long beforeTimestamp = ap.getLong("WeatherTopicDataTimestampKey");
		// The day comes from the stored timestamp, not from opt, so all four schedule names
		// resolve to the same day.
		int diffDays = dayDiff(beforeTimestamp);
		String baseWord = ap.getString("WeatherTopicBaseWordKey");
		WeatherData weatherData = WeatherDao.getWeatherForDayAt(context, diffDays, location);
		// The schedule, weekday, forecast and city name are published together and only when
		// weather data exists for that day.
		if (weatherData!=null) {
			putString("WeatherTopicSchedule", baseWord, opt);
			Logger2.debug("WeatherTopicCollector", "WeatherTopicSchedule = "+baseWord);
			putString("WeatherTopicDayOfWeek", DateFormatter.dayOfWeek(beforeTimestamp), opt);
			Logger2.debug("WeatherTopicCollector", "WeatherTopicDayOfWeek = "+DateFormatter.dayOfWeek(beforeTimestamp));
			putString("WeatherTopicDestinationForecast", weatherData.getDescription(), opt);
			Logger2.debug("WeatherTopicCollector", "WeatherTopicDestinationForecast = "+weatherData.getDescription());
			putString("WeatherTopicCityName", weatherData.getLocale(), opt);
			Logger2.debug("WeatherTopicCollector", "WeatherTopicCityName = "+weatherData.getLocale());
		}
	} // updateWeatherTopicSchedule
	
	/**
	 * day here is a slot index: 0, 1 or 2 selects the description, large category or mid category.
	 * Any other value writes nothing.
	 */
	private void updateInWeatherTopic(int day, String value, String ...opt){
		if(day == 0){
			putString("InWeatherTopicDescription", value, opt);
			Logger2.debug("WeatherTopicCollector", "InWeatherTopicDescription = "+value);
		}else if(day == 1){
			putString("InWeatherTopicCategoryLarge", value, opt);
			Logger2.debug("WeatherTopicCollector", "InWeatherTopicCategoryLarge = "+value);
		}else if(day == 2){
			putString("InWeatherTopicCategoryMid", value, opt);
			Logger2.debug("WeatherTopicCollector", "InWeatherTopicCategoryMid = "+value);
		}
	}

	@Override
	void loadVariable(String name, String... opt) {
		location = (Location) AppPreferences.getInstance().getObject("WeatherTopicLocationKey");
		// The four schedule names share one helper, as do the three In names.
		if (name.equals("WeatherTopicDestinationForecast")) {
			updateWeatherTopicSchedule(opt);
		} else if (name.equals("WeatherTopicHomeCountryForecast")) {
			updateHomeCountryForecast(opt);
		} else if (name.equals("WeatherTopicSchedule")) {
			updateWeatherTopicSchedule(opt);
		} else if (name.equals("WeatherTopicDayOfWeek")) {
			updateWeatherTopicSchedule(opt);
		} else if (name.equals("WeatherTopicCityName")) {
			updateWeatherTopicSchedule(opt);
		} else if (name.equals("WeatherTopicCategory")) {
			updateWeatherCategory(opt);
		} else if (name.equals("InWeatherTopicDescription")) {
			updateInWeatherTopicTargetDay(opt);
		} else if (name.equals("InWeatherTopicCategoryLarge")) {
			updateInWeatherTopicTargetDay(opt);
		} else if (name.equals("InWeatherTopicCategoryMid")) {
			updateInWeatherTopicTargetDay(opt);	
		} else if (name.equals("HomeCountry")) {
			updateHomeCountry(opt);
		}
	}
}
