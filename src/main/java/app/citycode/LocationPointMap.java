/*
 * Keeps a log of scored visits per grid cell in a content provider and answers score, visit-day
 * and recency queries for a position. Positions are quantised to 0.001-degree cells and packed
 * into one long key. Each addPoint call inserts a new timestamped row, and readers aggregate the
 * rows by key. The methods ending in Around probe the 3×3 block of cells centred on the position.
 * Rows older than 30 days are deleted each time points are summed through getPointsForKey.
 */
package app.citycode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.LongSparseArray;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.device2.Logger2;

import jp.co.welrirel.android.environment.db.contact.LocationPoints;

public class LocationPointMap {
	private ContentResolver resolver;

	public LocationPointMap(Context c) {
		resolver = c.getContentResolver();
	}

	/**
	 * Inserts one row per call; repeated points for a cell are never merged, so sums are taken
	 * when reading.
	 */
	private void insertPoint(long k, float p, long t) {
		ContentValues cv = new ContentValues();
    cv.put("LOCATIONKEY", k);
    cv.put("TIMESTAMP", t);
    cv.put("POINT", p);
		resolver.insert(LocationPoints.URI, cv);
	}

	/**
	 * Bounds are inclusive, so exactly ±90 and ±180 are accepted.
	 */
	private boolean isValidLocation(Location p) {
		if (-90 > p.getLatitude() || 90 < p.getLatitude())
			return false;
		if (-180 > p.getLongitude() || 180 < p.getLongitude())
			return false;
		return true;
	}

	// latitude in 1/1000 degrees in the upper bits, longitude in the lower 19 bits
	protected static long toLocationKey(Location p) {
		long k = 0;
		// Offsetting makes both parts non-negative, so the long cast truncates down. Example:
		// latitude 35.6812 gives 125681 and longitude 139.7671 gives 319767.
		long lat = (long) (1000 * (p.getLatitude() + 90));
		long lon = (long) (1000 * (p.getLongitude() + 180));
		k = lat;
		// Longitude keys reach at most 360000, which fits in 19 bits (up to 524287), so the two
		// parts never overlap.
		k = (k << 19) + lon;
		return k;
	}

	private static boolean isSameCell(Location p1, Location p2) {
		if (p1 == null || p2 == null)
			return false;
		if (toLocationKey(p1) == toLocationKey(p2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects the DAY_OF_YEAR of each row for the cell, in the default time zone; the same day
	 * number in different years counts once. Invalid positions give an empty set.
	 */
	private Set getVisitedDays(Location p) {
		if (!isValidLocation(p))
			return new HashSet();
		long k = toLocationKey(p);
		Cursor c = resolver.query(LocationPoints.URI, new String[] {
        "TIMESTAMP"
		},
        "LOCATIONKEY" + "=" + k, null,
        "TIMESTAMP" + " desc");
		Set days = new HashSet();
		if (c != null) {
			if (c.moveToFirst())
				do {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(c.getLong(c
							.getColumnIndex("TIMESTAMP")));
					days.add(cal.get(Calendar.DAY_OF_YEAR));
				} while (c.moveToNext());
			c.close();
		}
		return days;
	}

	/**
	 * Sums POINT over every row with this key; no rows or a null cursor give 0.
	 */
	private float sumPointsForKey(long k) {
		Cursor c = resolver.query(LocationPoints.URI,
        new String[] { "POINT" },
        "LOCATIONKEY" + "=" + k, null, null);
		float result = 0;
		if (c == null)
			return 0;
		if (c.moveToFirst()) {
			do {
				result += c.getFloat(c.getColumnIndex("POINT"));
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Returns the newest TIMESTAMP for the cell, or 0 when the position is invalid or has no rows.
	 */
	private long getLatestTimestamp(Location p) {
		if (!isValidLocation(p))
			return 0;
		long k = toLocationKey(p);
		Cursor c = resolver.query(LocationPoints.URI, new String[] {
        "TIMESTAMP"
		},
          "LOCATIONKEY" + "=" + k, null,
          "TIMESTAMP" + " desc limit 1");
		long t = 0;
		if (c != null) {
      if (c.moveToFirst()) {
        t = c.getLong(c.getColumnIndex("TIMESTAMP"));
      }
      c.close();
    }
		return t;
	}

	/**
	 * True when p1 shares a cell with p2 or with any of the 8 cells offset by 0.001 degrees around
	 * it.
	 */
	public static boolean isNearby(Location p1, Location p2) {
		double lat = p2.getLatitude();
		double lon = p2.getLongitude();
		Location l = new Location("gps");
		for (int tx = -1; tx < 2; tx++) {
			for (int ty = -1; ty < 2; ty++) {
				l.setLatitude(lat + (double) tx / 1000);
				l.setLongitude(lon + (double) ty / 1000);
				if (isSameCell(p1, l))
					return true;
			}
		}
		return false;
	}

	private void deleteOldPoints() {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so this cutoff is 30 days before now.
		resolver.delete(LocationPoints.URI,
        "TIMESTAMP" + "<" + (now - 86400000L * 30),
        null);
	}

	/**
	 * Inverts toLocationKey and returns the cell's south-west corner. Key parts 125681 and 319767
	 * give 35.681 and 139.767.
	 */
	protected Location keyToLocation(long k) {
		Location l = new Location("gps");
		l.setLatitude((double) (k >> 19) / 1000 - 90);
		l.setLongitude((double) (k & 0x7FFFF) / 1000 - 180);
		return l;
	}

	/**
	 * Purges old rows before summing, so getPoints and getPointsAround never count expired rows.
	 */
	protected float getPointsForKey(long k) {
		deleteOldPoints();
		return sumPointsForKey(k);
	}

	public float getPoints(Location p) {
		if (!isValidLocation(p))
			return 0;
		return getPointsForKey(toLocationKey(p));
	}

	/**
	 * Returns the summed points per cell, keyed by the cell's corner Location; it does not purge
	 * old rows first.
	 */
	public Map getAllPoints() {
		Map m = new HashMap();
		LongSparseArray tmp = new LongSparseArray();
		Cursor c = resolver.query(LocationPoints.URI, null, null, null, null);
		if (c == null)
			return m;
		if (c.getCount() > 0) {
      if (c.moveToFirst()) {
        do {
          float p = c.getFloat(c
            .getColumnIndex("POINT"));
          long k = c.getLong(c
            .getColumnIndex("LOCATIONKEY"));
          // Adds earlier rows of the same key, so each cell ends up with its total.
          if (tmp.indexOfKey(k) >= 0) {
            p += (Float) tmp.get(k);
          }
          tmp.put(k, p);
        } while (c.moveToNext());
      }
		}
		c.close();
		for (int i = 0; i < tmp.size(); i++) {
			m.put(keyToLocation(tmp.keyAt(i)), tmp.valueAt(i));
		}
		return m;
	}

	/**
	 * Counts distinct day numbers across the 3×3 block; a day seen in several cells counts once.
	 */
	public int getUniqueDaysAround(Location p) {
		double lon = p.getLongitude();
		double lat = p.getLatitude();
		Set d = new HashSet();
		Location l = new Location("gps");
		for (int tx = -1; tx < 2; tx++) {
			for (int ty = -1; ty < 2; ty++) {
				l.setLatitude(lat + (double) tx / 1000);
				l.setLongitude(lon + (double) ty / 1000);
				d.addAll(getVisitedDays(l));
			}
		}
		Logger2.debug("LocationPointMap", "getUniqueDaysCountAroundPoints: "
				+ d.toString());
		return d.size();
	}

	public float getPointsAround(Location p) {
		double lon = p.getLongitude();
		double lat = p.getLatitude();
		float points = 0;
		Location l = new Location("gps");
		for (int tx = -1; tx < 2; tx++) {
			for (int ty = -1; ty < 2; ty++) {
				l.setLatitude(lat + (double) tx / 1000);
				l.setLongitude(lon + (double) ty / 1000);
				float p1 = getPoints(l);
				// The centre cell counts in full and neighbours at 0.8. Centre 10 plus one
				// neighbour with 5 gives 14.
				points += p1 * ((tx == 0 && ty == 0) ? 1 : 0.8);
			}
		}
		return points;
	}

	public long getLatestTimestampAround(Location p) {
		double lon = p.getLongitude();
		double lat = p.getLatitude();
		long t = 0;
		Location l = new Location("gps");
		for (int tx = -1; tx < 2; tx++) {
			for (int ty = -1; ty < 2; ty++) {
				l.setLatitude(lat + (double) tx / 1000);
				l.setLongitude(lon + (double) ty / 1000);
				// Keeps the largest timestamp across the block, or 0 when no cell has rows.
				long t1 = getLatestTimestamp(l);
				if (t1 > t)
					t = t1;
			}
		}
		return t;
	}

	/**
	 * Records cp for the current cell at the current time; invalid positions are ignored.
	 */
	public void addPoint(Location p, float cp) {
		if (!isValidLocation(p))
			return;
		insertPoint(toLocationKey(p), cp, System.currentTimeMillis());
	}
}
