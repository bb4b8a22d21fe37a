/*
 * Lists pinpoint weather rows from the Weather point table, one multi-line text per row, each with
 * the time, a weather description and its code, the temperature, the rain percentage and the area.
 * The description comes from looking up the stored code in WeatherCodeTable. Tapping a row does
 * nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.weather.WeatherCodeTable;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Weather;

/**
 * Weather系テーブルの情報を表示する
 */
public class WeatherPointDbReader implements DbReader {

	@Override
	public List readItems(Context context) {
		List items = new ArrayList();

		Cursor cursor = context.getContentResolver().query(Weather.URI_POINT, null, null, null, null);
		if(cursor == null) {
			return items;
		}

		boolean res = cursor.moveToFirst();
		if(res) {
			do {
				DateFormat format = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());

				Date target = new Date();
				target.setTime(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));

				int weathercode = cursor.getInt(cursor.getColumnIndex("WEATHER_CODE"));
				// The lookup result is dereferenced directly, so every stored code must have an
				// entry in the table.
				String weatherDesc = WeatherCodeTable.lookup(weathercode).getDescription();
				int temp = cursor.getInt(cursor.getColumnIndex("TEMP"));
				String area = cursor.getString(cursor.getColumnIndex("AREA"));
				// RAIN is shown as a percentage after the temperature.
				int rain = cursor.getInt(cursor.getColumnIndex("RAIN"));

				items.add(
						format.format(target)
						+ " " +
						weatherDesc
						+ "(" +
						weathercode +
						")" +
						"\n" +
						temp + "℃" +
						"  " +
						rain + "%" +
						"\n[locale " +
						area +
						"]"
						);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	@Override
	public void openItem(Context context, int index) {

	}

	@Override
	public String getTitle() {
		return "ピンポイント天気";
	}
}
