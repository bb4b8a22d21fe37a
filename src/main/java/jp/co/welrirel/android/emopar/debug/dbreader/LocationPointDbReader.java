/*
 * Lists the stored home and office landmarks, then every scored location point, and keeps a
 * Location for each entry in the same order so that a tapped position can open that spot on a map.
 * readItems always produces the two landmark entries first, using placeholder Locations with
 * provider "none" when a record is missing. It then appends the points sorted by score, highest
 * first. openItem skips placeholders and otherwise passes the coordinates to MapLauncher.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.HomesDao;

import app.citycode.LocationPointMap;

import app.device.MapLauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * LocationPointsデータベースの検索
 *
 */
public class LocationPointDbReader implements DbReader {

	/**
	 * Kept in step with the items of the last readItems call: index 0 is home, index 1 is office,
	 * and the points follow in sorted order.
	 */
	private List locations = new ArrayList<>();

	/**
	 * Formats the title, the coordinates to three decimals, and the float that getPointsAround
	 * returns for that spot, shown with one decimal in a 5-wide field. A null record gives
	 * "<title> : Not detected.".
	 */
	private String formatLandmark(Context application, String title, LandmarkHomeData home) {
		if (home == null) {
			return title + " : Not detected.";
		}
		Location location = home.getLocation();
		LocationPointMap pointMap = new LocationPointMap(application);

		return String.format(Locale.getDefault(),
				"%s : (%8.3f, %8.3f) : %5.1f", title, location.getLatitude(),
				location.getLongitude(), pointMap.getPointsAround(location));
	}

	private static int compareByValueDesc(
			Map.Entry<Location, Float> left
			, Map.Entry<Location, Float> right) {
		// The arguments are swapped in Float.compare so that the sort is descending: scores 3.0
		// and 5.0 put 5.0 first.
		return Float.compare(right.getValue(), left.getValue());
	}

	@SuppressLint("DefaultLocale")
	@Override
	public List readItems(Context context) {
		List items = new ArrayList<>();
		locations.clear();
		LandmarkHomeData data = HomesDao.getHomeRecord(context);
		items.add(formatLandmark(context, "Home", data));
		// The placeholder keeps locations aligned with items even when no home record exists.
		if(data == null) {
			locations.add(new Location("none"));
		} else {
			locations.add(data.getLocation());
		}

		data = HomesDao.getOfficeRecord(context);
		items.add(formatLandmark(context, "Office", data));
		if(data == null) {
			locations.add(new Location("none"));
		} else {
			locations.add(data.getLocation());
		}

		LocationPointMap pointMap = new LocationPointMap(context);
		Map<Location, Float> points = pointMap.getAllPoints();
		ArrayList<Map.Entry<Location, Float> > pointList = new ArrayList<>(points.entrySet());
		Collections.sort(pointList, (left, right) -> compareByValueDesc(left, right));
		for(Map.Entry<Location, Float> item : pointList) {
			Location location = item.getKey();
			float d = item.getValue();
			items.add(String.format("(%8.3f, %8.3f) : %5.1f"
					,location.getLatitude(),location.getLongitude(), d));
			locations.add(location);
		}
		return items;
	}

	@Override
	public void openItem(Context context, int position) {
		Location item = (Location) locations.get(position);
		// Placeholders made for missing landmarks are skipped, so tapping them does nothing.
		if(item.getProvider().equals("none"))
			return;
		MapLauncher.openMap(context, item.getLatitude(), item.getLongitude());
	}

	@Override
	public String getTitle() {
		return "地点ポイント";
	}
}
