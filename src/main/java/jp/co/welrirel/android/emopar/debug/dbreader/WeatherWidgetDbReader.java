/*
 * Builds a list adapter of the weather held for widget areas. For each area that WeatherDao
 * returns, each WeatherData item becomes a pair of a drawable resource ID and a text of date, area
 * and max/min temperature. readItems returns no rows and openItem does nothing, so this data is
 * shown only through createAdapter.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.WeatherDao;

import app.weather.WeatherCodeTable;
import app.weather.WeatherIcon;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.data.WeatherData;

/**
 * Weather系テーブルの情報を表示する
 */
public class WeatherWidgetDbReader implements DbReader {

	@Override
	public List readItems(Context context) {
		return new ArrayList();
	}

	@Override
	public void openItem(Context context, int index) {

	}

	@Override
	public String getTitle() {
		return "ウィジェット未設定時用天気";
	}

	public Adapter createAdapter(final Context context) {
		List areas = WeatherDao.getWidgetAreas(context);
		final List entries = new ArrayList();

		SimpleDateFormat format = new SimpleDateFormat("MM'/'dd'('E') '", Locale.getDefault());
		for(String area : (List<String>)areas) {
			List<WeatherData> list = WeatherDao.getWidgetWeather(context, area);
			for(WeatherData item : list) {
				float max = item.getMaxTemp();
				float min = item.getMinTemp();
				// The int cast truncates toward zero, so 23.8 prints as 23 and -1.5 as -1.
				String text = format.format(item.getTargetTimeStamp()) + " " + area + " " + (int)max + "/" + (int)min + "℃";
				// shid stays 0 when the code has no table entry or an empty icon name.
				// getIdentifier also returns 0 when no drawable has the built name.
				int shid = 0;
				WeatherIcon icon = WeatherCodeTable.lookup(item.getWeatherCode());
				String code = (null != icon ? icon.getIconName() : "");
				if(!TextUtils.isEmpty(code)) {
					String resName = "widget_weather_simpleicon_" + code;
					shid = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
				}
				entries.add(new Pair(shid, text));
			}
		}

		return new BaseAdapter() {
			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int pos) {
				// Returns the position itself, not the entry.
				return pos;
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				View ret;
				// Each row is a horizontal LinearLayout with the icon at child 0 and the text at
				// child 1, and recycled views are updated by relying on that order.
				if (convertView == null) {
					if(entries.size() == 0) {
						return null;
					}

					ImageView iconView = new ImageView(context);
					iconView.setImageResource((Integer)((Pair)entries.get(pos)).first);

					TextView textView = new TextView(context);
					textView.setText((String)((Pair)entries.get(pos)).second);

					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(iconView);
					layout.addView(textView);

					ret = layout;
				} else {
					ret  = convertView;
					((ImageView)((LinearLayout)convertView).getChildAt(0)).setImageResource((Integer)((Pair)entries.get(pos)).first);
					((TextView)((LinearLayout)convertView).getChildAt(1)).setText((String)((Pair)entries.get(pos)).second);
				}
				return ret;
			}
		};

	}

}
