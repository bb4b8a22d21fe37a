/*
 * Builds a list of extreme visited points from three queries, always in this order: direction and
 * distance records for the entire period, the same for the past three months, then total-distance
 * rows. Each row adds one display string and one Location to the locations list, so openItem can
 * map a tapped position back to its coordinates. Type codes become Japanese labels, and the label
 * variable carries over from row to row and across the first two queries.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.device.MapLauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;

/**
 * MostFarVisitデータベースの検索
 *
 */
public class MostFarVisitDbReader implements DbReader {

	/**
	 * Holds entries from all three queries in the order they were added, so index i matches item i
	 * of the last readItems call.
	 */
	private List locations = new ArrayList<>();

	/**
	 * Returns the literal "null" only when the provider string is "null". Here the provider holds
	 * the row's TYPE value or the total-distance label.
	 */
	@SuppressLint("DefaultLocale")
	private String formatCoordinates(Location fix) {
		if ("null".equals(fix.getProvider())) {
			return "null";
		}
		return String.format(Locale.getDefault(), "(%8.3f, %8.3f)", fix.getLatitude(), fix.getLongitude());
	}

	@SuppressLint("DefaultLocale")
	@Override
	public List readItems(Context context) {
		locations.clear();
		List items = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(
				MostFarVisit.URI_ENTIRE_PERIOD, null, null, null, null);
		// A null first cursor returns an empty list. A null cursor in a later query returns the
		// rows already added, and locations stays aligned because both lists grow together.
		if (cursor == null) {
			return items;
		}
		// 未知の種別の行は直前の行の表示名をそのまま使う
		String dothis = null;
		if (cursor.moveToFirst()) {
			do {
				String type = cursor.getString(cursor
						.getColumnIndex("TYPE"));
				// The five known codes map to the east, north, south and west extremes and to the
				// farthest place.
				if(type.equals("Dir-e")) {
					dothis = "最東端";
				} else if(type.equals("Dir-n")) {
					dothis = "最北端";
				} else if(type.equals("Dir-s")) {
					dothis = "最南端";
				} else if(type.equals("Dir-w")) {
					dothis = "最西端";
				} else if(type.equals("Distance")) {
					dothis = "遠い場所";
				}
				Date date = new Date();
				// TIMESTAMP is passed to Date unchanged, so it is read as epoch milliseconds.
				date.setTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
				SimpleDateFormat dfm = new SimpleDateFormat("MM'/'dd' "
						+ "'HH':'mm", Locale.getDefault());
				// The TYPE string is stored as the provider, which formatCoordinates checks.
				Location fix = new Location(type);
				fix.setLatitude(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
				fix.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
				locations.add(fix);
				items.add(dothis
						+ " : "
						+ dfm.format(date) + "\n"
						+ formatCoordinates(fix));
			} while (cursor.moveToNext());
		}
		cursor.close();

        // The second query covers the past three months. dothis still holds the last label from
        // the first query, so an unmatched type here reuses that label.
        cursor = context.getContentResolver().query(
				MostFarVisit.URI_PAST3MONTH, null, null, null, null);
		if (cursor == null) {
				return items;
			}
		if (cursor.moveToFirst()) {
			do {
				String type = cursor.getString(cursor
						.getColumnIndex("TYPE"));
				// Same mapping as the first loop. A type with no matching case leaves dothis as it
				// was.
				switch (type) {
					case "Dir-e":
						dothis = "最東端";
						break;
					case "Dir-n":
						dothis = "最北端";
						break;
					case "Dir-s":
						dothis = "最南端";
						break;
					case "Dir-w":
						dothis = "最西端";
						break;
					case "Distance":
						dothis = "遠い場所";
						break;
				}
				Date date = new Date();
				date.setTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
				SimpleDateFormat dfm = new SimpleDateFormat("MM'/'dd' "
						+ "'HH':'mm", Locale.getDefault());
				Location fix = new Location(type);
				fix.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("LATITUDE")));
				fix.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
				locations.add(fix);
				// Entries from this query carry the three-month suffix so they can be told apart
				// from the entire-period ones.
				items.add(dothis
						+ "(3ヵ月) : "
						+ dfm.format(date) + "\n"
						+ formatCoordinates(fix));
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Third query: every row is labelled as total distance, and its VALUE column is shown in
		// meters.
		cursor = context.getContentResolver().query(MostFarVisit.URI_TOTAL_DISTANCE, null, null, null, null);
		if (cursor == null) {
			return items;
		}
		if (cursor.moveToFirst()) {
			do {
				String type = "総移動距離";
				Date date = new Date();
				date.setTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
				SimpleDateFormat dfm = new SimpleDateFormat("MM'/'dd' "
						+ "'HH':'mm", Locale.getDefault());
				Location fix = new Location(type);
				fix.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("LATITUDE")));
				fix.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
				locations.add(fix);
				double totalDistance = cursor.getDouble(cursor.getColumnIndex("VALUE"));
				// VALUE prints with two decimals and an "m" unit, so 12345.678 becomes
				// "12345.68m", with the decimal separator taken from the default locale.
				items.add(type
						+ " : "
						+ dfm.format(date) + "\n"
						+ String.format("%.2f", totalDistance) +"m\n"
						+ formatCoordinates(fix));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	@Override
	public void openItem(Context context, int position) {
		// Positions run across all three query groups in sequence.
		Location item = (Location) locations.get(position);
		MapLauncher.openMap(context, item.getLatitude(), item.getLongitude());
	}

	@Override
	public String getTitle() {
		return "遠い場所・東西南北端";
	}
}
