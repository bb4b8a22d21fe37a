/*
 * Looks up landmarks (spots, rail stations and home or office records) through content providers
 * and returns them ranked by distance from a position. The static finders fetch one record by id.
 * The instance methods gather candidates inside a latitude/longitude box by genre code through
 * loadLandmarks. findLandmarksSorted then measures each candidate from the current place, drops
 * those beyond the radius and sorts the rest nearest first. Loaded candidates are cached in
 * instance fields together with the category and radius, and are reused until the place moves at
 * least half a radius from the last load point or the category or radius changes.
 */
package app.citycode;

import app.db.HomesDao;

import app.util.JapaneseText;

import app.device2.Logger2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.landmark.Spots;
import jp.co.welrirel.android.environment.db.contact.landmark.Stations;
import jp.co.welrirel.android.environment.db.contact.landmark.SubGenres;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;

public class LandmarkExplorer {
	private Context context;
	/**
	 * Candidates from the last load, not yet filtered by distance; findLandmarksSorted reads this
	 * list on every call.
	 */
	private List cachedLandmarks;
	/**
	 * Position of the last reload; null forces the next hasMovedFar call to report a reload.
	 */
	private Location lastLocation;
	/**
	 * Category and radius used for the last load, compared on each call so a change forces a
	 * reload.
	 */
	private String cachedCategory;
	private int cachedRadius;

	public LandmarkExplorer(Context c) {
		context = c;
	}

	/**
	 * Returns true when the cache must be reloaded: there is no reference point yet, or place is
	 * at least half the radius away from it. With radius 1000, a move of 400 m returns false and a
	 * move of 600 m returns true.
	 */
	private boolean hasMovedFar(Location place, int radius) {
		if (lastLocation != null) {
			float[] r = new float[3];
			Location.distanceBetween(place.getLatitude(),
					place.getLongitude(), lastLocation.getLatitude(),
					lastLocation.getLongitude(), r);
			// Float division keeps odd radii exact, so radius 999 gives a threshold of 499.5 m,
			// not 499.
			if (r[0] < radius / 2.0F) {
				return false;
			}
		}
		// The reference point moves only when a reload is reported, so small steps accumulate
		// until they pass the threshold.
		lastLocation = place;
		return true;
	}

	/**
	 * Tries the spot table first, then stations, then findLandmarkOther, and returns the first
	 * non-null result. An id present in both spots and stations therefore yields the spot. A null
	 * id returns null without querying.
	 */
	public static LandmarkData findLandmark(Context c, String id) {
		if (id == null)
			return null;
		LandmarkData object = findLandmarkById(c, id);
		if (object == null) {
			object = findStationById(c, id);
		}
		if (object == null) {
			object = findLandmarkOther(c, id);
		}
		return object;
	}

	/**
	 * Reads the first row whose SPOTID matches. A query exception, a null cursor or no matching
	 * row all give null.
	 */
	public static LandmarkData findLandmarkById(Context c, String id) {
		Cursor cur;
		try {
			cur = c.getContentResolver().query(Spots.getUri(c), null,
              "SPOTID =?", new String[] { id }, null);
		} catch (SQLiteException se) {
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
			return null;
		}
		if (cur == null)
			return null;
		if (!cur.moveToFirst()) {
			cur.close();
			return null;
		}
		String name = cur.getString(cur.getColumnIndex("SPOTNAME"));
  	String read = cur.getString(cur.getColumnIndex("SPOTREADNAME"));
		// Spot readings are converted to katakana here and in both area loaders, so every spot
		// built by this class carries a katakana reading.
		read = JapaneseText.hiraganaToKatakana(read);
  	double lat = cur.getDouble(cur.getColumnIndex("LATITUDE"));
  	double lon = cur.getDouble(cur.getColumnIndex("LONGITUDE"));
  	int type = cur.getInt(cur.getColumnIndex("SPOTAREA"));
  	String genre = cur
  			.getString(cur.getColumnIndex("GENREID"));
  	String subgenre = cur.getString(cur
  			.getColumnIndex("SUBGENREID"));
		cur.close();
		Location l = new Location("Spot");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return new LandmarkData(name, read, l, type, genre, subgenre,
				id, LandmarkData.LandmakDataType.IPC_SPOT);
	}

	public static LandmarkData findLandmarkOther(Context c, String id) {
		return null;
	}

	/**
	 * Builds a station record from the first row matching STATIONID. The projection lists only the
	 * columns read below, and failure cases return null as in findLandmarkById.
	 */
	public static LandmarkStationData findStationById(Context c, String id) {
		Logger2.debug("le", "getStationFromId " + id);
		if (id == null)
			return null;
		Cursor cur;
		try {
			cur = c.getContentResolver().query(
					Stations.getUri(c),
					new String[] { "STATIONID",
							"RAILSTATIONNAME",
							"RAILNAME",
							"RAILCOMPANYNAME",
							"RAILRAILNAME", "LATITUDE",
							"LONGITUDE",
							"RAILREADSTATIONNAME" },
					"STATIONID =?", new String[] { id },
					null);
		} catch (SQLiteException se) {
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
			return null;
		}
		if(cur == null) return null;
    if (!cur.moveToFirst()) {
      cur.close();
      return null;
    }
    final LandmarkStationData retObj = LandmarkStationData
			.createStationData(
					cur.getString(cur
							.getColumnIndex("RAILSTATIONNAME")),
					cur.getString(cur
							.getColumnIndex("RAILREADSTATIONNAME")),
					cur.getDouble(cur.getColumnIndex("LATITUDE")),
					cur.getDouble(cur.getColumnIndex("LONGITUDE")),
							100,
					cur
							.getString(cur.getColumnIndex("STATIONID")),
					cur.getString(cur.getColumnIndex("RAILNAME")),
					cur.getString(cur
							.getColumnIndex("RAILCOMPANYNAME")),
					cur.getString(cur
							.getColumnIndex("RAILRAILNAME")));
		cur.close();
		return retObj;
	}

	/**
	 * Returns the SUBGENRENAME of the first matching sub-genre row, or null for a null id, a query
	 * error or no match.
	 */
	public static String findSubGenreName(Context c, String id) {
		if (id == null)
			return null;
		Cursor cur;
		try {
			cur = c.getContentResolver().query(SubGenres.getUri(c),
          null, "SUBGENREID =?", new String[] { id },
					null);
		} catch (SQLiteException se) {
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
			return null;
		}
		if(cur == null) return null;
    if (!cur.moveToFirst()) {
      cur.close();
      return null;
    }
    final String s = cur.getString(cur
        .getColumnIndex("SUBGENRENAME"));
		cur.close();
		return s;
	}

	/**
	 * Orders by ascending distance using comparisons rather than subtraction, so a gap such as 0.3
	 * m is not cast to 0 and lost.
	 */
	private static int compareDistance(LandmarkDistanceData point1,
			LandmarkDistanceData point2) {
		float d1 = point1.getDistance();
		float d2 = point2.getDistance();
		return d1 < d2 ? -1 : (d2 < d1 ? 1 : 0);
	}

	/**
	 * Appends spots in the two fixed GENREID values that fall inside a square box around center.
	 * The box is square in degrees, so its corners lie about 1.41 times maxdist away;
	 * findLandmarksSorted later drops those beyond the true radius.
	 */
	private void addSpotsInArea(Location center, int maxdist, List result) {
		if (center == null)
			return;
		double lat = center.getLatitude();
		double lon = center.getLongitude();
		final double maxdist_m = maxdist;
		// bounding box of maxdist metres around the center, in degrees
		final double range_lat = maxdist_m / 111319.71768607631;
		// The longitude span widens as cos(latitude) shrinks. At latitude 35, cos ≈ 0.819, so 1000
		// m gives about 0.01097 degrees. Near the poles the divisor approaches zero and the span
		// becomes very large.
		final double range_lon = maxdist_m
				/ (Math.cos(Math.PI * lat / 180) * 111319.71768607631);
		final double rng_min_lat = lat - range_lat;
		final double rng_min_lon = lon - range_lon;
		final double rng_max_lat = lat + range_lat;
		final double rng_max_lon = lon + range_lon;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					Spots.getUri(context),
					new String[] { "SPOTNAME",
							"SPOTREADNAME",
							"SPOTID", "GENREID",
							"SUBGENREID", "LATITUDE",
							"LONGITUDE", "SPOTAREA" },
					"(" + "LATITUDE" + " between " + rng_min_lat
							+ " and " + rng_max_lat + ")" + " and ("
							+ "LONGITUDE" + " between " + rng_min_lon
							+ " and " + rng_max_lon + ")" +
							" and (" +
							"GENREID=2347" +
							" or " +
							"GENREID=2349" +
							")",
					null, null);
		} catch (SQLiteException se) {
			// After this exception cur stays null and the method returns with nothing added.
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
		}
    if (cur == null)
      return;
		if (!cur.moveToFirst()) {
			cur.close();
			return;
		}
		do {
			Location l = new Location("");
			l.setLatitude(cur.getDouble(cur.getColumnIndex("LATITUDE")));
			l.setLongitude(cur.getDouble(cur
							.getColumnIndex("LONGITUDE")));
			String name = cur.getString(cur.getColumnIndex("SPOTNAME"));
			String read = cur.getString(cur.getColumnIndex("SPOTREADNAME"));
			read = JapaneseText.hiraganaToKatakana(read);
			LandmarkData data = new LandmarkData(name, read, l,
					cur.getInt(cur.getColumnIndex("SPOTAREA")),
					cur.getString(cur.getColumnIndex("GENREID")),
					cur.getString(cur.getColumnIndex("SUBGENREID")),
					cur.getString(cur.getColumnIndex("SPOTID")),
					LandmarkData.LandmakDataType.IPC_SPOT);
			result.add(data);
		} while (cur.moveToNext());
		cur.close();
	}

	/**
	 * Uses the GenreIds list as the sub-genre filter under the fixed genre "2356".
	 */
	private void addSpotsOfGenre(Location center, int maxdist, List result) {
		List genreIds = Arrays.asList(GenreIds.GENRE_IDS);
		addSpotsNearby("2356", genreIds, center, maxdist, result);
	}

	private void addHourlySpots(List result, Location center, int maxdist,
			int hour) {
	}
	
	private void addTimedSpots(List result, Location center, int maxdist,
			int hour, boolean night) {
	}

	private void addSpotsForChildGenre(List result, Location center,
			int maxdist, String childGenreId, int hour) {
	}
	
	/**
	 * An id of 1 reads the home record and any other id reads the office record. A null record
	 * adds nothing.
	 */
	private void addHomeLandmark(List result, int id) {
		LandmarkHomeData value = null;
		if (id == 1) {
			value = HomesDao.getHomeRecord(context);
		} else {
			value = HomesDao.getOfficeRecord(context);
		}
		if (value == null)
			return;
		result.add(value);
	}

	/**
	 * Appends spots inside the degree box, optionally narrowed by genre and sub-genres. A null
	 * category drops the genre condition, and a null or empty list drops the sub-genre condition.
	 * The category is concatenated into the SQL text, while sub-genres are bound as arguments.
	 */
	private void addSpotsNearby(String category,
            List<String> subcategories, Location center, int maxdist,
            List result) {
		String subcat = "";
		String[] subcatArgs = null;
		if (center == null)
			return;
		double lat = center.getLatitude();
		double lon = center.getLongitude();
		final double maxdist_m = maxdist;
		// bounding box of maxdist metres around the center, in degrees
		final double range_lat = maxdist_m / 111319.71768607631;
		final double range_lon = maxdist_m
				/ (Math.cos(Math.PI * lat / 180) * 111319.71768607631);
		final double rng_min_lat = lat - range_lat;
		final double rng_min_lon = lon - range_lon;
		final double rng_max_lat = lat + range_lat;
		final double rng_max_lon = lon + range_lon;
		String cat = "";
		if (category != null) {
			cat = " and GENREID=" + category;
		}
		if (subcategories != null && !subcategories.isEmpty()) {
			String qMark[] = new String[subcategories.size()];
			Arrays.fill(qMark, "?");
			// Example: ["62", "63"] produces " and SUBGENREID in (?,?)", with the two ids passed
			// as selection arguments.
			subcat = " and SUBGENREID in (" + TextUtils.join(",", qMark) + ")";
			subcatArgs = new String[subcategories.size()];
			subcategories.toArray(subcatArgs);
		}
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					Spots.getUri(context),
					new String[] { "SPOTNAME",
							"SPOTREADNAME",
							"SPOTID", "GENREID",
							"SUBGENREID", "LATITUDE",
							"LONGITUDE", "SPOTAREA" },
					"(" + "LATITUDE" + " between " + rng_min_lat
							+ " and " + rng_max_lat + ")" + " and ("
							+ "LONGITUDE" + " between " + rng_min_lon
							+ " and " + rng_max_lon + ")" + cat + subcat, subcatArgs, null);
		} catch (SQLiteException se) {
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
		}
    if (cur == null)
      return;
    // A fresh cursor sits before the first row, so moveToNext visits every row, and an empty
    // cursor skips the loop.
    while (cur.moveToNext()) {
      Location l = new Location("");
			l.setLatitude(cur.getDouble(cur.getColumnIndex("LATITUDE")));
			l.setLongitude(cur
        .getDouble(cur.getColumnIndex("LONGITUDE")));
			String name = cur.getString(cur.getColumnIndex("SPOTNAME"));
			String read = cur.getString(cur.getColumnIndex("SPOTREADNAME"));
			read = JapaneseText.hiraganaToKatakana(read);
			LandmarkData data = new LandmarkData(name, read, l,
				cur.getInt(cur.getColumnIndex("SPOTAREA")),
					cur.getString(cur.getColumnIndex("GENREID")),
					cur.getString(cur.getColumnIndex("SUBGENREID")),
					cur.getString(cur.getColumnIndex("SPOTID")),
					LandmarkData.LandmakDataType.IPC_SPOT);
			result.add(data);
		}
		cur.close();
	}

	private void addMonthlySpots(List result, Location center, int maxdist,
			int month) {
	}

	private void addEventSpots(Location center, int maxdist, List result) {
	}

	/**
	 * Appends every station in the degree box with no genre condition.
	 */
	private void addStationsNearby(Location center, int maxdist, List result) {
		if (center == null)
			return;
		double lat = center.getLatitude();
		double lon = center.getLongitude();
		final double maxdist_m = maxdist;
		// bounding box of maxdist metres around the center, in degrees
		final double range_lat = maxdist_m / 111319.71768607631;
		final double range_lon = maxdist_m
				/ (Math.cos(Math.PI * lat / 180) * 111319.71768607631);
		final double rng_min_lat = lat - range_lat;
		final double rng_min_lon = lon - range_lon;
		final double rng_max_lat = lat + range_lat;
		final double rng_max_lon = lon + range_lon;
		Cursor cur;
		try {
			cur = context.getContentResolver().query(
					Stations.getUri(context),
					new String[] { "STATIONID",
							"RAILSTATIONNAME",
							"RAILNAME",
							"RAILCOMPANYNAME",
							"RAILRAILNAME", "LATITUDE",
							"LONGITUDE",
							"RAILREADSTATIONNAME" },
					"(" + "LATITUDE" + " between " + rng_min_lat
							+ " and " + rng_max_lat + ")" + " and ("
							+ "LONGITUDE" + " between "
							+ rng_min_lon + " and " + rng_max_lon + ")", null,
					null);
		} catch (SQLiteException se) {
			Logger2.errorWithTrace("LandmarkExplorer", "error", se);
			// Clearing cur lets the null check below end the method after an exception.
			cur = null;
		}
    if (cur == null)
      return;
    if (!cur.moveToFirst()) {
      cur.close();
      return;
    }
    do {
      LandmarkStationData retObj = LandmarkStationData
				.createStationData(
						cur.getString(cur
								.getColumnIndex("RAILSTATIONNAME")),
						cur.getString(cur
								.getColumnIndex("RAILREADSTATIONNAME")),
						cur.getDouble(cur.getColumnIndex("LATITUDE")),
						cur.getDouble(cur
								.getColumnIndex("LONGITUDE")),
								100,
						cur
								.getString(cur.getColumnIndex("STATIONID")),
						cur.getString(cur.getColumnIndex("RAILNAME")),
						cur.getString(cur
								.getColumnIndex("RAILCOMPANYNAME")),
						cur.getString(cur
								.getColumnIndex("RAILRAILNAME")));
			result.add(retObj);
		} while (cur.moveToNext());
		cur.close();
	}

	/**
	 * Searches all kinds (null category) with the area filter of landmarksInRange and returns the
	 * nearest entry, or null when none pass.
	 */
	public LandmarkDistanceData nearestLandmark(Location place, int radius) {
		List cached = landmarksInRange(place, radius);
		if (cached.size() == 0)
			return null;
		return (LandmarkDistanceData) cached.get(0);
	}

	public List landmarksInRange(Location place, int radius) {
		List list = findLandmarksSorted(place, null, radius);
		List result = new ArrayList();
		for (Iterator it = list.iterator(); it.hasNext();) {
			LandmarkDistanceData data = (LandmarkDistanceData) it.next();
			// Keeps an entry only when its getArea() value exceeds its distance in metres from
			// place.
			if (data.getArea() > data.getDistance())
				result.add(data);
		}
		return result;
	}

	/**
	 * Builds a fresh, unsorted candidate list for one genre code and does not touch the cache. A
	 * null context returns an empty list.
	 */
	public List loadLandmarks(Location where, String genreId, int radius) {
		List result = new ArrayList();
		if (context == null)
			return result;
		// A null code gathers stations, the home and office records, and spots of every genre.
		if (genreId == null) {
			addStationsNearby(where, radius, result);
			addHomeLandmark(result, 1);
			addHomeLandmark(result, 2);
			addSpotsNearby(null, null, where, radius, result);
			addEventSpots(where, radius, result);
		} else if ("1".equals(genreId)) {
			addStationsNearby(where, radius, result);
		} else if ("2".equals(genreId)) {
			addHomeLandmark(result, 1);
		} else if ("3".equals(genreId)) {
			addHomeLandmark(result, 2);
		} else if ("4".equals(genreId)) {
			// HOUR_OF_DAY is 0 to 23 in the device's default time zone. The MONTH used below is
			// zero-based, with 0 for January.
			addHourlySpots(result, where, radius, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		} else if ("5".equals(genreId)) {
			addTimedSpots(result, where, radius, Calendar.getInstance()
					.get(Calendar.HOUR_OF_DAY), false);
		} else if ("6".equals(genreId)) {
			addTimedSpots(result, where, radius, Calendar.getInstance()
					.get(Calendar.HOUR_OF_DAY), true);
		} else if ("7".equals(genreId)) {
			addMonthlySpots(result, where, radius, Calendar.getInstance()
					.get(Calendar.MONTH));
		} else if ("9".equals(genreId)) {
			addSpotsOfGenre(where, radius, result);
		} else if ("8".equals(genreId)) {
			addSpotsInArea(where, radius, result);
		} else if ("10000".equals(genreId)) {
			addEventSpots(where, radius, result);
		} else if (genreId.startsWith("GOURMETSPOT_FOR_CHILD_WITHGENRE")){
			addSpotsForChildGenre(result, where, radius, genreId, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		} else {
			// Any other code is used directly as the GENREID condition.
			addSpotsNearby(genreId, null, where, radius, result);
		}
		return result;
	}


	/**
	 * The cache is reloaded only when hasMovedFar is true. A call with a different landmarkCat or
	 * radius clears the reference point, so it always reloads. The first non-null place
	 * always loads, so cachedLandmarks is set before the loop. A null place returns an empty list
	 * and leaves the cache untouched.
	 */
	public List findLandmarksSorted(Location place, String landmarkCat,
			int radius) {
		List resultList = new ArrayList();
		if (place == null)
			return resultList;
		if (radius != cachedRadius || !TextUtils.equals(landmarkCat, cachedCategory)) {
			lastLocation = null;
		}
		if (hasMovedFar(place, radius)) {
			cachedLandmarks = loadLandmarks(place, landmarkCat, radius);
			cachedCategory = landmarkCat;
			cachedRadius = radius;
		}
		float current_distance = 0;
		// Distances are recomputed from the current place on every call, even when the cached list
		// is reused.
		for (Iterator it = cachedLandmarks.iterator(); it.hasNext();) {
			LandmarkData value = (LandmarkData) it.next();
			Location b = value.getLocation();
			float r[] = new float[3];
			Location.distanceBetween(place.getLatitude(),
					place.getLongitude(), b.getLatitude(),
					b.getLongitude(), r);
			current_distance = r[0];
			// The comparison is strict, so a landmark exactly at the radius is kept.
			if (radius < current_distance) {
				continue;
			}
			// r[1] is the initial bearing in degrees from place to the landmark, as filled by
			// distanceBetween.
			resultList.add(new LandmarkDistanceData(value, r[0], r[1], place));
		}
		Collections.sort(resultList, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return compareDistance((LandmarkDistanceData) arg0,
						(LandmarkDistanceData) arg1);
			}
		});
		return resultList;
	}

	/**
	 * Unlike nearestLandmark, takes a category and applies no area filter; it returns the closest
	 * entry within the radius, or null.
	 */
	public LandmarkDistanceData findNearestLandmark(Location place,
			String landmarkCat, int radius) {
		List list = findLandmarksSorted(place, landmarkCat, radius);
		if (list.isEmpty())
			return null;
		return (LandmarkDistanceData) list.get(0);
	}
}
