/*
 * Lists the vehicle-switch history from the Vehicles content provider in ascending _id order, one
 * text row per record, and opens a map at a row's coordinates when it is tapped. readItems fills
 * the locations list in step with the rows it returns, so openItem must run after readItems and
 * uses the same index for both lists. Each row joins date, vehicle type, accuracy, coordinates
 * and, when one is found, the landmark name.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.citycode.LandmarkExplorer;

import app.device.MapLauncher;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * 乗り物に切り替わる履歴を表示するクラス
 */
public class VehiclesDbReader implements DbReader {

	// 各行に対応する位置
	private List locations = new ArrayList();

	/**
	 * Rounds each value to three decimals in an eight-character field, so latitude 35.68123
	 * becomes "  35.681".
	 */
	private String formatCoordinates(Location location) {
		return String.format(Locale.getDefault(), "(%8.3f, %8.3f)", location.getLatitude(), location.getLongitude());
	}

	@Override
	public List readItems(Context context) {
		// Clearing first keeps index i of locations matched to row i of the list built in this
		// call.
		locations.clear();
		List items = new ArrayList();

		Cursor cursor = context.getContentResolver().query(Vehicles.URI, null, null, null, "_id asc");
		// With no cursor the result is empty and locations stays cleared, so no index is valid for
		// openItem.
		if(cursor == null) {
			return items;
		}

		boolean res = cursor.moveToFirst();
		if(res) {
			do {
				Location location = new Location("vehicle");
				location.setLatitude(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
				location.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
				locations.add(location);

				DateFormat format = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());

				Date d = new Date();
				d.setTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));

				// VEHICLETYPE is stored as a short and turned into the enum by parseType, and the
				// enum's string form is what appears in the row.
				VehicleData.VehicleType type = VehicleData.VehicleType.parseType(cursor.getShort(cursor.getColumnIndex("VEHICLETYPE")));
				short accuracy  = cursor.getShort(cursor.getColumnIndex("ACCURACY"));

				// A landmark ID with no match leaves the name part blank, and the row is still
				// added.
				LandmarkData data = LandmarkExplorer.findLandmark(context, cursor.getString(cursor.getColumnIndex("LANDMARKID")));
				items.add(format.format(d) + " " + type + " [acc " + accuracy + "] " + formatCoordinates(location) + " " + (data == null ? "" : data.getName()));
			} while(cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	@Override
	public void openItem(Context context, int index) {
		// An index beyond the rows of the last read throws IndexOutOfBoundsException from
		// List.get.
		Location location = (Location)locations.get(index);
		MapLauncher.openMap(context, location.getLatitude(), location.getLongitude());
	}

	@Override
	public String getTitle() {
		return "乗り物履歴";
	}
}
