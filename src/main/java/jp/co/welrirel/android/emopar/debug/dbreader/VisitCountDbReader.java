/*
 * Lists visit records from the Visits content provider as start time, landmark and stay length,
 * and opens a map at the landmark's position when a row is tapped. readItems adds one location per
 * row so openItem can use the row index. A row whose landmark is not found gets a placeholder
 * location with provider "none", and openItem skips it.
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

import jp.co.welrirel.android.environment.db.contact.Visits;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * 訪問回数を表示するクラス
 */
public class VisitCountDbReader implements DbReader {

	// 各行に対応する位置（ランドマーク不明時はプロバイダ "none"）
	private List locations = new ArrayList();

	@Override
	public List readItems(Context context) {
		List items = new ArrayList();

		Cursor cursor = context.getContentResolver().query(Visits.URI, null, null, null, null);
		if(cursor == null) {
			return items;
		}

		boolean res = cursor.moveToFirst();
		if(res) {
			do {
				DateFormat format = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());

				Date d = new Date();
				d.setTime(cursor.getLong(cursor.getColumnIndex("STARTTIME")));

				long idletime = cursor.getLong(cursor.getColumnIndex("IDLETIME"));
				String landmarkId = cursor.getString(cursor.getColumnIndex("LANDMARKID"));
				// When no landmark matches, the raw landmark ID is shown in place of a name and
				// the placeholder location is stored.
				LandmarkData data = LandmarkExplorer.findLandmark(context, landmarkId);
				if(data == null) {
					locations.add(new Location("none"));
				} else {
					locations.add(data.getLocation());
				}

				// IDLETIME is in milliseconds and divided down to whole minutes, so 5,400,000 ms
				// shows as 90 min and any remainder is dropped.
				items.add(format.format(d) + " " + (data == null ? landmarkId : data.getName()) + "\n (stay " + (idletime / (1000 * 60)) + "min.)" );

			} while(cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	@Override
	public void openItem(Context context, int index) {
		Location location = (Location)locations.get(index);
		// A placeholder row has no real coordinates, so no map is opened.
		if(location.getProvider().equals("none")) {
			return;
		}
		MapLauncher.openMap(context, location.getLatitude(), location.getLongitude());
	}

	@Override
	public String getTitle() {
		return "訪問回数";
	}
}
