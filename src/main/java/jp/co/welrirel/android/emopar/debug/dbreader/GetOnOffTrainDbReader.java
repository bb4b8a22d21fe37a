/*
 * Reads train boarding and alighting records from the GetOnOffVehicles provider and shows each one
 * as a multi-line entry with vehicle types, times and coordinates. readItems also fills two lists
 * of start and end points that stay aligned with the returned entries. openItem uses those lists
 * to open a route between the two points in a map view. Positions passed to openItem therefore
 * refer to the latest readItems result.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.citycode.LandmarkExplorer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.GetOnOffVehicles;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * 電車の乗降履歴表示クラス
 */
public class GetOnOffTrainDbReader implements DbReader {

	/**
	 * Holds the boarding point for each entry, or null when either coordinate is null. It has the
	 * same length and order as the readItems result.
	 */
	private List fromPoints = new ArrayList();
	/**
	 * Holds the alighting point for each entry, kept in the same way as fromPoints.
	 */
	private List toPoints = new ArrayList();
	/**
	 * Always gives three decimals, and no integer digit is forced: 0.5 formats as ".500" and 35.68
	 * as "35.680".
	 */
	private DecimalFormat formatter = new DecimalFormat("#.000");

	private String formatPosition(Double pos) {
		if (pos == null)
			return "null";
		return formatter.format(pos);
	}

	/**
	 * Returns null instead of the 0.0 that getDouble would give for a NULL column, so a missing
	 * coordinate can be told apart from zero.
	 */
	private Double getNullableDouble(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		return (cursor.isNull(index)) ? null : cursor.getDouble(index);
	}

	@Override
	public List readItems(Context context) {
		List ret = new ArrayList();
		fromPoints.clear();
		toPoints.clear();

		Cursor cursor = context.getContentResolver().query(
				GetOnOffVehicles.URI, null, null, null, null);
		if (cursor == null) {
			return ret;
		}

		// Starting before the first row, moveToNext visits every row and does nothing on an empty
		// cursor.
		while (cursor.moveToNext()) {
			int fromType = cursor.getInt(cursor
					.getColumnIndexOrThrow("VEHICLEDATA_FROM_VEHICLETYPE"));
			long fromTimestamp = cursor.getLong(cursor
					.getColumnIndexOrThrow("VEHICLEDATA_FROM_TIMESTAMP"));
			Double fromLat = getNullableDouble(cursor,
					"VEHICLEDATA_FROM_LATITUDE");
			Double fromLng = getNullableDouble(cursor,
					"VEHICLEDATA_FROM_LONGITUDE");

			int toType = cursor.getInt(cursor
					.getColumnIndexOrThrow("VEHICLDEDATA_TO_VEHICLETYPE"));
			long toTimestamp = cursor.getLong(cursor
					.getColumnIndexOrThrow("VEHICLDEDATA_TO_TIMESTAMP"));
			Double toLat = getNullableDouble(cursor,
					"VEHICLDEDATA_TO_LATITUDE");
			Double toLng = getNullableDouble(cursor,
					"VEHICLDEDATA_TO_LONGITUDE");

			String toLandmarkId = cursor.getString(cursor
					.getColumnIndexOrThrow("VEHICLDEDATA_TO_LANDMARKID"));
			// A landmark ID with no matching station shows as "Unknown" and does not fail.
			LandmarkData landmarkData = LandmarkExplorer.findStationById(
					context, toLandmarkId);
			String toName = (landmarkData == null) ? "Unknown" : landmarkData
					.getName();

			// 経路表示用の座標を保持
			if ((fromLat != null) && (fromLng != null)) {
				fromPoints.add(new LatLng(fromLat.doubleValue(), fromLng.doubleValue()));
			} else {
				// Adds a null placeholder so that indices stay aligned with ret.
				fromPoints.add(null);
			}
			if ((toLat != null) && (toLng != null)) {
				toPoints.add(new LatLng(toLat.doubleValue(), toLng.doubleValue()));
			} else {
				toPoints.add(null);
			}

			// Builds four lines: the boarding type, the boarding time with coordinates, the
			// alighting type with the station name, and the alighting time with coordinates.
			String displayString = String
					.format(Locale.US,
							"#%s%n%s (%s, %s)%n#%s @%s%n%s (%s, %s)",
							VehicleData.VehicleType.parseType(fromType).toString(),
							DateFormat.format("yyyy-MM-dd HH:mm:ss", fromTimestamp),
							formatPosition(fromLat),
							formatPosition(fromLng),
							VehicleData.VehicleType.parseType(toType).toString(),
							toName,
							DateFormat.format("yyyy-MM-dd HH:mm:ss", toTimestamp),
							formatPosition(toLat),
							formatPosition(toLng));
			ret.add(displayString);
		}
		cursor.close();

		return ret;
	}

	@Override
	public void openItem(Context context, int index) {
		LatLng fromLatLng = (LatLng) fromPoints.get(index);
		LatLng toLatLng = (LatLng) toPoints.get(index);
		// No route is opened unless both ends have coordinates.
		if ((fromLatLng == null) || (toLatLng == null)) {
			return;
		}

		// Builds a maps directions URL with the start and destination as "lat,lng" pairs, which
		// opens in whatever handles ACTION_VIEW for it.
		String uri = "http://maps.google.com/maps?"
				+ "saddr=" + fromLatLng.latitude + "," + fromLatLng.longitude
				+ "&daddr=" + toLatLng.latitude + "," + toLatLng.longitude;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		context.startActivity(intent);
	}

	@Override
	public String getTitle() {
		return "電車の乗降履歴";
	}

}
