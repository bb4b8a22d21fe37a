/*
 * Lists up to 100 of the newest location records as display strings, and keeps a Location for each
 * row in the same order so that a tapped list position can open that point on a map. readItems
 * queries the joined location URI newest first and rebuilds each fix from provider, latitude,
 * longitude and accuracy. For each row it derives an altitude from pressure, then joins a
 * timestamp, the fix text from formatFix and the trigger list from describeTriggers into one
 * multi-line entry. openItem relies on readItems having run first, because it indexes the list
 * that readItems fills.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.device.MapLauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;

import locationdb.LocationDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.LocationAppendix;
import jp.co.welrirel.android.environment.db.contact.LocationMeasureReasons;

/**
 * LocationDbの検索
 *
 */
public class LocationDbReader implements DbReader {

	/**
	 * Holds the fixes in step with the returned item list: index i belongs to row i of the last
	 * readItems call, and the list is cleared at the start of each read.
	 */
	private List locations = new ArrayList<>();

	/**
	 * Returns the literal "null" when the fix's provider string is "null". Otherwise it returns
	 * two coordinate lines and an altitude bracket. An altitude of -99999 or less counts as
	 * absent, which matches the marker readItems uses, so with both altitudes absent the bracket
	 * is just "高度:[ ]".
	 */
	@SuppressLint("DefaultLocale")
	private String formatFix(Location fix, double pressureAlt, double gpsAlt,
			float gpsAltAccuracy, String vehicle) {
		if ("null".equals(fix.getProvider())) {
			return "null";
		}
		int kHd = 99999;
		String hd = "高度:[";
		if (pressureAlt> - kHd) {
			hd += String.format(" 気圧:%.1fm", pressureAlt);
		}
		if(gpsAlt>-kHd) {
			hd += String.format(" GPS:%.1fm, 精度%.1f", gpsAlt, gpsAltAccuracy);
		}

		hd = hd + " ]";

		// Latitude and longitude print with three decimals in an 8-wide field, so 35.68123 becomes
		// "  35.681". Accuracy is rounded to whole meters.
		return String.format(Locale.getDefault(),
				"(%8.3f, %8.3f) %s%n%s%n" + "  [accuracy : %3.0f m]"
						+ " [provider : %s]", fix.getLatitude(),
				fix.getLongitude(), vehicle, hd, fix.getAccuracy(), fix.getProvider());
	}

	/**
	 * Builds a comma-joined list of the triggers recorded for one location id, ordered by
	 * trigger_id. Each entry is the trigger's name, or its number when no name maps to it, plus
	 * its trigger_info in brackets when that is not null. Rows (2, null) and (5, "x") with no
	 * names give "2,5 [x]". A null cursor or no rows gives "unknown".
	 */
	private String describeTriggers(Context context, long locationId) {
		Cursor cursor = context.getContentResolver().query(
				LocationMeasureReasons.URI,
				null,
				"location_id" +"=?",
				new String[]{String.valueOf(locationId)},
				"trigger_id" + " ASC");
		List<String> s = new ArrayList<>();
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				do{
					int triggerIndex = cursor.getInt(
							cursor.getColumnIndexOrThrow("trigger_id"));
					String triggerCode = findTriggerName(context, triggerIndex);
					if (triggerCode == null) {
						triggerCode = String.valueOf(triggerIndex);
					}
					String triggerInfo = cursor.getString(
							cursor.getColumnIndexOrThrow("trigger_info"));
					if(triggerInfo != null) {
						triggerCode += " [" + triggerInfo + "]";
					}
					s.add(triggerCode);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		if(s.isEmpty()) {
			return "unknown";
		}
		StringBuilder ret = new StringBuilder();
		for(String one : s) {
			if(ret.length()>0) {
				ret.append(",");
			}
			ret.append(one);
		}
		return ret.toString();
	}

	/**
	 * Does a reverse lookup in TRIGGER_IDS and returns the first key whose value equals the code,
	 * in the map's iteration order, or null when none does. The context argument is not used.
	 */
	private String findTriggerName(Context context, int triggerCode)
	{
		for(Map.Entry<String, Integer> one:LocationDatabase.TRIGGER_IDS.entrySet()) {
			// getValue() is unboxed to int here, so the comparison is by value and not by Integer
			// identity.
			if(one.getValue() == triggerCode) {
				return one.getKey();
			}
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public List readItems(Context context) {
		locations.clear();
		List items = new ArrayList<>();
		// The LIMIT rides on the sort clause, so at most 100 rows come back, highest _id first.
		int maximumItem = 100;
		Cursor cursor = context.getContentResolver().query(
				LocationAppendix.getJOIN_URI(), null, null, null,
				"_id" + " DESC LIMIT "
						+ maximumItem);
		// A null cursor gives an empty list. locations has already been cleared at this point, so
		// both lists stay aligned.
		if (cursor == null) {
			return items;
		}
		if (cursor.moveToFirst()) {
			do {
				String provider = cursor.getString(cursor
						.getColumnIndexOrThrow("PROVIDER"));
				Location fix = new Location(provider);
				fix.setLatitude(cursor.getDouble(cursor
						.getColumnIndexOrThrow("LATITUDE")));
				fix.setLongitude(cursor.getDouble(cursor
						.getColumnIndexOrThrow("LONGITUDE")));
				fix.setAccuracy(cursor.getFloat(cursor
						.getColumnIndexOrThrow("ACCURACY")));
				locations.add(fix);

				long id = cursor
						.getLong(cursor.getColumnIndexOrThrow("_id"));
				int idx = cursor.getColumnIndexOrThrow("altitude");
				// A null altitude becomes -99999, which formatFix drops because it only prints
				// values strictly above -99999.
				double da = cursor.isNull(idx)
						? -99999.0 : cursor.getDouble(idx);
				idx = cursor.getColumnIndexOrThrow("vertical_accuracy");
				float alta = cursor.isNull(idx) ?
						-1 : cursor.getFloat(idx);
				idx = cursor.getColumnIndexOrThrow("pressure");
				// The pressure altitude stays at the -99999 marker unless a positive pressure is
				// stored. SensorManager.getAltitude measures against standard sea-level pressure
				// of 1013.25 hPa, so a reading of 1013.25 gives about 0 m.
				double altp = -99999.0f;
				if(!cursor.isNull(idx)) {
					float p = cursor.getFloat(idx);
					if(p > 0.0f) {
						altp = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, p);
					}
				}
				idx = cursor.getColumnIndexOrThrow("vehicle");
				String vehicle = cursor.isNull(idx)? "" : cursor.getString(idx);
				Date date = new Date();
				// TIME is multiplied by 1000 because Date takes milliseconds, so the column is
				// read as seconds: 1,000,000 becomes 1,000,000,000 ms.
				long millis = cursor
						.getLong(cursor
								.getColumnIndexOrThrow("TIME")) * 1000;
				date.setTime(millis);
				SimpleDateFormat dfm = new SimpleDateFormat("MM'/'dd'"
						+ " 'HH':'mm", Locale.getDefault());
				// Each row adds one entry: id and date, then the fix lines, then the trigger list,
				// which costs one extra query per row.
				items.add(
						id + " : " + dfm.format(date) + "\n"
								+ formatFix(fix, altp, da, alta, vehicle)
								+ "\n" 	+ "trigger "  + describeTriggers(context, id));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	@Override
	public void openItem(Context context, int position) {
		// position must be an index into the list from the last readItems call. The cast is needed
		// because locations is a raw List.
		Location item = (Location) locations.get(position);
		MapLauncher.openMap(context, item.getLatitude(), item.getLongitude());
	}

	@Override
	public String getTitle() {
		return "位置履歴";
	}
}
