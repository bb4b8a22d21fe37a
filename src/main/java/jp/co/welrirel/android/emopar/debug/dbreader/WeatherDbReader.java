/*
 * Shows two weather tables in one list: first the weather comment rows, then the weekly forecast
 * rows, each as multi-line text. Only weekly rows get an entry in positionToId, so openItem
 * ignores taps on comment rows. Tapping a weekly row opens a dialog that edits that record's max
 * and min temperature and icon directly in the weatherhistory.db file. The set button writes the
 * new values, and dismissing the dialog writes back the values read when it opened, so an edit
 * lasts only while the dialog is shown.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.Weather;

/**
 * Weather系テーブルの情報を表示する
 */
public class WeatherDbReader implements DbReader {

	// リストの位置 → 週間天気レコードのID
	private Map positionToId = new HashMap();

	/**
	 * Comment rows are added first, and each weekly row's position is stored relative to them. A
	 * null comment cursor only skips that section, while a null weekly cursor returns the comment
	 * rows alone.
	 */
	@Override
	public List readItems(Context context) {
		List<String> items = new ArrayList<String>();

		Cursor cursor = context.getContentResolver().query(Weather.URI_COMMENT, null, null, null, null);
		if(cursor != null) {
			// A fresh cursor sits before the first row, so moveToNext alone visits every comment
			// row.
			while(cursor.moveToNext()) {
				Date d = new Date();
				d.setTime(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));

				// E puts the locale's weekday name in parentheses between the day and the time.
				SimpleDateFormat format = new SimpleDateFormat("MM'/'dd'('E') 'HH':'mm", Locale.getDefault());
				items.add(format.format(d)
						+ " " +
						cursor.getString(cursor.getColumnIndex("AREA"))
						+
						"(" +
						cursor.getString(cursor.getColumnIndex("AREA_CODE"))
						+
						")" +
						"\nキャラ: " +
						cursor.getString(cursor.getColumnIndex("CHARACTER"))
						+
						"\nコメント: " +
						cursor.getString(cursor.getColumnIndex("COMMENT")));
			}

			cursor.close();
		}

		cursor = context.getContentResolver().query(Weather.URI_WEEKLY, null, null, null, null);
		if(cursor == null) {
			return items;
		}

		boolean res = cursor.moveToFirst();
		if(res) {
			// Weekly rows start right after the comment rows, so with 3 comment rows the first
			// weekly row is position 3 and maps to its record ID.
			int position = items.size();
			do {
				positionToId.put(position, cursor.getInt(cursor.getColumnIndex("ID")));
				position++;
				DateFormat format = new SimpleDateFormat("MM'/'dd'('E') 'HH':'mm", Locale.getDefault());
				// ex leaves out the weekday and is used for the sunrise, sunset and expiry times.
				SimpleDateFormat ex = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
				Date target = new Date();
				target.setTime(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));

				int weathercode = cursor.getInt(cursor.getColumnIndex("WEATHER_CODE"));
				String source = cursor.getString(cursor.getColumnIndex("SOURCE"));
				String weatherDesc = cursor.getString(cursor.getColumnIndex("WEATHER_DESC"));
				String weatherDescNight = cursor.getString(cursor.getColumnIndex("WEATHER_DESC_NIGHT"));
				int weatherCodeNight = cursor.getInt(cursor.getColumnIndex("WEATHER_CODE_NIGHT"));
				int popNight = cursor.getInt(cursor.getColumnIndex("POP_NIGHT"));
				int min = cursor.getInt(cursor.getColumnIndex("TEMP_MIN"));
				int max = cursor.getInt(cursor.getColumnIndex("TEMP_MAX"));
				String area = cursor.getString(cursor.getColumnIndex("AREA"));
				String areaCode = cursor.getString(cursor.getColumnIndex("AREA_CODE"));
				int pop = cursor.getInt(cursor.getColumnIndex("POP"));
				String reason = cursor.getString(cursor.getColumnIndex("REASON"));
				String lat = cursor.getString(cursor.getColumnIndex("LATITUDE"));
				String lon = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
				String mainCategory = cursor.getString(cursor.getColumnIndex("MAIN_CATEGORY"));
				String subCategory = cursor.getString(cursor.getColumnIndex("SUB_CATEGORY"));
				String imageCategory = cursor.getString(cursor.getColumnIndex("IMAGE_CATEGORY"));
				String icon = cursor.getString(cursor.getColumnIndex("ICON"));
				int feelMax = cursor.getInt(cursor.getColumnIndex("FEEL_TEMP_MAX"));
				// A stored -999 means the feel temperature has no value and prints as "--"; the
				// same rule applies to the minimum below.
				String feelMaxStr = (feelMax == -999.0f ? "--" : String.valueOf(feelMax));
				int feelMin = cursor.getInt(cursor.getColumnIndex("FEEL_TEMP_MIN"));
				String feelMinStr = (feelMin == -999.0f ? "--" : String.valueOf(feelMin));
				int uv = cursor.getInt(cursor.getColumnIndex("UV_LEVEL"));
				// -1 marks a missing UV level.
				String uvStr = (uv == -1 ? "--" : String.valueOf(uv));

				Date expire = new Date();
				expire.setTime(cursor.getLong(cursor.getColumnIndex("EXPIREMILLIS")));

				String sunriseStr, sunsetStr;
				long sunrise = cursor.getLong(cursor.getColumnIndex("SUNRISE"));
				// -1 marks a missing sunrise time; any other value is epoch milliseconds.
				if(sunrise == -1L){
					sunriseStr = "--";
				}else{
					Date tmp = new Date();
					tmp.setTime(sunrise);
					sunriseStr = ex.format(tmp);
				}
				long sunset = cursor.getLong(cursor.getColumnIndex("SUNSET"));
				if(sunset == -1L){
					sunsetStr = "--";
				}else{
					Date tmp = new Date();
					tmp.setTime(sunset);
					sunsetStr = ex.format(sunset);
				}
				
				items.add(
						format.format(target)
						+ "  " +
						area +
						"(" +
						areaCode +
						")  " +
						"\n【昼】" +
						weatherDesc +
						"(" +
						weathercode +
						")  " +
						pop +
						"％\n【夜】" +
						weatherDescNight +
						"(" +
						weatherCodeNight +
						")  " +
						popNight +
						"％\n気温:" +
						max + "℃/" +
						min + "℃, 体感:" +
						feelMaxStr + "℃/" +
						feelMinStr + "℃, UV:" +
						uvStr +
						"\nMain:" + 
						mainCategory + 
						", Sub:" + 
						subCategory + 
						", Large:" +
						imageCategory +
						"\nicon:" +
						icon +
						"\n日出:" + sunriseStr + ", 日入:" + sunsetStr +
						"\n緯経:" +
						lat +
						", " +
						lon +
						"\n期限:" +
						ex.format(expire) +
						"  [" +
						reason +
						"]\n" +
						source
				);
			} while(cursor.moveToNext());
		}
		cursor.close();


		return items;
	}

	@Override
	public void openItem(Context context, final int index) {
		// Comment rows, and positions never filled by a weekly read, have no ID, so the tap is
		// ignored.
		if(!positionToId.containsKey(index)) {
			return;
		}

		final int targetId = (Integer)positionToId.get(index);
		// The same selection is used for the lookup here and for both later updates, so all three
		// target the same record ID.
		String where = "ID = " + targetId;
		final String selection =  where;

		Cursor cursor = context.getContentResolver().query(Weather.URI_WEEKLY, new String[]{"ID", "AREA", "TEMP_MIN", "TEMP_MAX", "ICON"}, selection, null, null);
		if(cursor == null) {
			return;
		}

		// One dialog is opened for each row that matches the selection.
		while(cursor.moveToNext()) {
			// These values are read before any edit and captured as finals so the dismiss listener
			// can restore them.
			final int max = cursor.getInt(cursor.getColumnIndex("TEMP_MAX"));
			final int min = cursor.getInt(cursor.getColumnIndex("TEMP_MIN"));
			final String icon = cursor.getString(cursor.getColumnIndex("ICON"));

			LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.weather_dialog, null);
			final Spinner iconSelector = (Spinner)view.findViewById(R.id.icon_selector);

			List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
			// weather_icons is an array of string-array resources. Each entry's first string is
			// the icon value written to the database and its second is the label shown in the
			// spinner. An entry whose resource ID cannot be resolved returns -1 and is skipped.
			TypedArray entriesRes = context.getResources().obtainTypedArray(R.array.weather_icons);

			for(int i = 0, size = entriesRes.length(); i < size; i++) {
				int resId = entriesRes.getResourceId(i, -1);
				if(resId != -1) {
					String[] entry =  context.getResources().getStringArray(resId);
					pairs.add(new Pair<String, String>(entry[0], entry[1]));
				}
			}
			// A TypedArray must be recycled once its values have been read.
			entriesRes.recycle();

			// アダプタの設定
			final PairAdapter adapter = new PairAdapter(context, android.R.layout.simple_spinner_item, pairs);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			iconSelector.setAdapter(adapter);

			// ダイアログを閉じると元の値に戻す
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton("セット", null)
					.setNegativeButton("閉じる", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// With setCancelable(false), back presses and outside taps do not
							// dismiss the dialog, so this normally runs after the close button; it
							// writes the original max, min and icon back over any saved edit.
							updateWeatherRecord(context, max, min, icon, selection, dialog);
						}
					});

			AlertDialog dialog = builder.create();
			// The dialog's buttons exist only after show(). Replacing the positive button's click
			// listener here replaces AlertDialog's default handler, so pressing it saves without
			// dismissing the dialog.
			dialog.show();

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					saveWeatherAndClose(view, adapter, iconSelector, context, selection, button);
				}
			});

		}
		cursor.close();
	}

	// 天気データの更新
	private static void updateWeatherRecord(Context context, int max, int min, String icon, String selection, DialogInterface dialog) {
		// Writes to the database file under the app's data directory rather than through the
		// content provider; the weather_weekly table and the ID selection pick the record.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/weatherhistory.db", null, SQLiteDatabase.OPEN_READWRITE);

		ContentValues values = new ContentValues();
		values.put("TEMP_MAX", max);
		values.put("TEMP_MIN", min);
		values.put("ICON", icon);
		db.update("weather_weekly", values, selection, null);

		db.close();
	}

	/**
	 * Parses both temperature fields, takes the icon value of the selected spinner pair and
	 * updates the record. The dialog stays open, and the toast tells the user that closing it will
	 * undo the change.
	 */
	private static void saveWeatherAndClose(View view, PairAdapter adapter, Spinner iconSelector, Context context, String selection, View button) {
		TextView maxEdit = (TextView)view.findViewById(R.id.editText1);
		// Both fields must hold integer text. Empty or non-numeric input saves nothing.
		TextView minEdit = (TextView)view.findViewById(R.id.editText2);
		int max, min;
		try {
			max = Integer.parseInt(maxEdit.getText().toString());
			min = Integer.parseInt(minEdit.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(context, "気温は整数で入力してください", Toast.LENGTH_SHORT).show();
			return;
		}

		// pair.first is the stored icon value, while the spinner shows pair.second.
		Pair<String, String> pair = (Pair<String, String>)adapter.getItem(iconSelector.getSelectedItemPosition());
		String iconValue = pair.first;

		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/weatherhistory.db", null, SQLiteDatabase.OPEN_READWRITE);

		ContentValues values = new ContentValues();
		values.put("TEMP_MAX", max);
		values.put("TEMP_MIN", min);
		values.put("ICON", iconValue);
		db.update("weather_weekly", values, selection, null);

		db.close();

		Toast.makeText(context, "閉じるボタンでダイアログを閉じると天気が元に戻ります", Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getTitle() {
		return "週間天気";
	}

	/**
	 * Holds Pair items and shows each pair's second string in both the closed spinner and its
	 * dropdown, in place of the text ArrayAdapter would get from the Pair's toString.
	 */
	class PairAdapter extends ArrayAdapter {
		public PairAdapter(Context context, int resouceId, List objs) {
			super(context, resouceId, objs);
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			TextView tv = (TextView)super.getDropDownView(position, view, parent);
			Pair<String, String> pair = (Pair<String, String>)getItem(position);
			tv.setText(pair.second);
			return tv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView)super.getView(position, convertView, parent);
			Pair<String, String> pair = (Pair<String, String>)getItem(position);
			tv.setText(pair.second);
			return tv;
		}
	}
}
