/*
 * Reads stored weather for one service parameter from a content provider. It returns a map whose
 * "location" entry is ContentValues and whose "weather" entry maps 0 (today) and 1 (tomorrow) to
 * ContentValues. Today's row is required, and tomorrow's is added only if it is found. The
 * location row is read next: an empty location result returns null, while a null location cursor
 * leaves the location values empty. Provider column names are copied under short lowercase keys.
 */
package weather;

import api.ProviderUris;
import api.Logger2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class WeatherContent {

	/*
	 * Get destination Weather data from Content Provider
	 */
	public static Map loadWeather(Context context, String service_param) {

		ContentResolver resolver = context.getContentResolver();
		Map map;
		Map weatherList;
		ContentValues cvWeatherData;
		ContentValues cvLocation = new ContentValues();
		Cursor cursorWeatherByDate;

		String today;
		String tomorrow;

		// Tomorrow is found by adding 24 hours in milliseconds (86,400,000) to the current time.
		// Both days are formatted in the default time zone.
		long current_time = System.currentTimeMillis();
		today = formatDate(current_time);
		tomorrow = formatDate(current_time + 24 * 60 * 60 * 1000);
		Logger2.debug("WeatherContent", "today : " + today + ", tomorrow : "
				+ tomorrow);

		// Try to get today's weather
		String where = "SERVICE_PARAM =? and DATE =?";
		String[] selectionArgs = new String[2];
		// Rows are keyed by the service parameter with ".area" appended, the same form the
		// location query below uses.
		selectionArgs[0] = service_param + ".area";
		selectionArgs[1] = today;
		cursorWeatherByDate = resolver.query(ProviderUris.weatherDataUri, null,
				where, selectionArgs, null);
		if (null == cursorWeatherByDate) {
			Logger2.debug("WeatherContent", "cannot get today's weather");

			return null;
		}

		// Only the first matching row is used. Without a row for today, the method closes the
		// cursor and returns null.
		if (cursorWeatherByDate.moveToFirst()) {
			weatherList = new HashMap();

			// Put values to ContentValues
			cvWeatherData = new ContentValues();
			cvWeatherData.put("param", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("SERVICE_PARAM")));
			cvWeatherData.put("date", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("DATE")));
			cvWeatherData.put("code", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("WCODE")));
			cvWeatherData.put("alt", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("WALT")));
			cvWeatherData.put("value", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("TVALUE")));
			cvWeatherData.put("min", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("TMIN")));
			cvWeatherData.put("max", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("TMAX")));
			cvWeatherData.put("probabiliy", cursorWeatherByDate.getString(cursorWeatherByDate
					.getColumnIndex("PROBABILIY")));
			cvWeatherData
					.put("amount", cursorWeatherByDate.getString(cursorWeatherByDate
							.getColumnIndex("AMOUNT")));
			// Key 0 is always today's row. Key 1 exists only when tomorrow's row was found.
			weatherList.put(0, cvWeatherData);

			// Closed before the variable is reused for tomorrow's query.
			cursorWeatherByDate.close();

			// Try to get tomorrow's weather
			cursorWeatherByDate = resolver.query(ProviderUris.weatherDataUri, null,
					where, new String[] { service_param + ".area", tomorrow },
					null);
			// Missing data for tomorrow is not an error: weatherList then holds only entry 0.
			if (null != cursorWeatherByDate) {
				if (cursorWeatherByDate.moveToFirst()) {
					cvWeatherData = new ContentValues();
					cvWeatherData.put("param", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("SERVICE_PARAM")));
					cvWeatherData.put("date", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("DATE")));
					cvWeatherData.put("code", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("WCODE")));
					cvWeatherData.put("alt", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("WALT")));
					cvWeatherData.put("value", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("TVALUE")));
					cvWeatherData.put("min", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("TMIN")));
					cvWeatherData.put("max", cursorWeatherByDate
							.getString(cursorWeatherByDate
									.getColumnIndex("TMAX")));
					cvWeatherData
							.put("probabiliy", cursorWeatherByDate.getString(cursorWeatherByDate
									.getColumnIndex("PROBABILIY")));
					cvWeatherData.put("amount", cursorWeatherByDate.getString(cursorWeatherByDate
							.getColumnIndex("AMOUNT")));
					weatherList.put(1, cvWeatherData);
				}
				cursorWeatherByDate.close();
			}
		} else {
			cursorWeatherByDate.close();
			Logger2.debug("WeatherContent", "Cannot get today's weather");

			return null;
		}

		// Get Location Data
		Cursor cursorLocation = resolver.query(ProviderUris.weatherLocationUri, null,
				"SERVICE_PARAM =?",
				new String[] { service_param + ".area" }, null);

		// If this cursor is null, the method still returns a map, but its location values are
		// empty.
		if (cursorLocation != null) {
			if (cursorLocation.moveToFirst()) {
				cvLocation.put("param", cursorLocation.getString(cursorLocation
						.getColumnIndex("SERVICE_PARAM")));
				cvLocation.put("code", cursorLocation.getString(cursorLocation
						.getColumnIndex("LCODE")));
				cvLocation.put("name", cursorLocation.getString(cursorLocation
						.getColumnIndex("LNAME")));
				cvLocation.put("latitude", cursorLocation.getString(cursorLocation
						.getColumnIndex("LATITUDE")));
				cvLocation.put("longitude", cursorLocation.getString(cursorLocation
						.getColumnIndex("LONGITUDE")));
				cvLocation.put("href", cursorLocation.getString(cursorLocation
						.getColumnIndex("HREF")));

				cursorLocation.close();
			} else {
				// An empty location result throws away the weather already read and returns null.
				cursorLocation.close();
				return null;
			}
		}

		map = new HashMap();
		map.put("location", cvLocation);
		map.put("weather", weatherList);

		return map;
	}

	/*
	 * Convert date to string ( format : "yyyyMMdd" )
	 */
	protected static String formatDate(long millis) {

		// Creates a new formatter on each call and returns eight digits for year, month and day,
		// the form the DATE comparisons use. WeatherParser uses it for its check on today.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",
				Locale.ENGLISH);
		return format.format(new Date(millis));
	}
}
