/*
 * Stores visit records keyed by PREFID, each with a start time (VISITTIME), the latest time seen
 * there (LASTVISITTIME) and a stay length. insertVisit starts a row, then updateLastVisitTime and
 * updateStayTime extend it. The readers rebuild PrefVisitData objects whose count is the visit's
 * ordinal for its PREFID. Region checks use RegionConverter and Region and require at least one
 * visit for every PREFID in a region.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.PrefVisit;
import jp.co.welrirel.android.environment.db.contact.landmark.Region;
import jp.co.welrirel.android.environment.db.contact.landmark.RegionConverter;
import jp.co.welrirel.android.environment.db.data.PrefVisitData;

public abstract class PrefVisitDao {
  /**
   * Returns the visit with the greatest LASTVISITTIME across all PREFIDs, or null. Its count is
   * -1, not an ordinal. A NoClassDefFoundError or NullPointerException is printed and also yields
   * null.
   */
  public static PrefVisitData getLatestVisit(Context ctx) {
    PrefVisitData visit = null;
    try {
      Cursor cursor = ctx.getContentResolver().query(PrefVisit.URI, new String[] { "PREFID", "VISITTIME", "LASTVISITTIME", "STAYTIME" }, null, null, "LASTVISITTIME desc");
      if (cursor != null) {
        if (cursor.moveToFirst()) {
            String prefid = cursor.getString(cursor.getColumnIndex("PREFID"));
            long visitTime = cursor.getLong(cursor.getColumnIndex("VISITTIME"));
            long lastVisitTime = cursor.getLong(cursor.getColumnIndex("LASTVISITTIME"));
            long stayTime = cursor.getLong(cursor.getColumnIndex("STAYTIME"));
            visit = new PrefVisitData(prefid, -1, visitTime, lastVisitTime, stayTime);
        }
        cursor.close();
      }
    } catch (NoClassDefFoundError e) {
        e.printStackTrace();
    } catch (NullPointerException e) {
        e.printStackTrace();
    }
    return visit;
  }

  public static PrefVisitData getLatestVisitForPref(Context ctx, String prefid) {
    return getVisitAt(ctx, prefid, 0);
  }

  /**
   * Index 0 is the newest visit because getVisitsForPref sorts by VISITTIME descending; an index
   * past the end gives null.
   */
  public static PrefVisitData getVisitAt(Context ctx, String prefid, int index) {
    List<PrefVisitData> visits = getVisitsForPref(ctx, prefid);
    if (visits != null && visits.size() > index) {
        return visits.get(index);
    }
    return null;
  }

  /**
   * Counts the visits for prefid at or before timestamp, the visit itself included, so for a known
   * visit this equals its ordinal; -1 means there was no cursor.
   */
  public static int countVisitsBefore(Context ctx, String prefid, long timestamp) {
    Cursor cursor = ctx.getContentResolver().query(PrefVisit.URI, new String[] { "VISITTIME" }, 
        "PREFID=? AND VISITTIME<=?", new String[] { prefid, String.valueOf(timestamp) }, "VISITTIME desc");
    int n;
    if (cursor != null) {
        n = cursor.getCount();
        cursor.close();
    } else {
        n = -1;
    }
    return n;
  }

  public static List<PrefVisitData> getVisitsBetween(Context ctx, long startTime, long endTime) {
    ArrayList<PrefVisitData> visits = new ArrayList<PrefVisitData>();
    try {
      // Both bounds are exclusive. Each row costs one more query, through countVisitsBefore, to
      // fill in its ordinal.
      Cursor cursor = ctx.getContentResolver().query(PrefVisit.URI, new String[] { "PREFID", "VISITTIME", "LASTVISITTIME", "STAYTIME" }, 
          "VISITTIME>'" + startTime + "' AND VISITTIME<'" + endTime + "'", null, "VISITTIME desc");
      if (cursor != null) {
        while (cursor.moveToNext()) {
            String prefid = cursor.getString(cursor.getColumnIndex("PREFID"));
            long visitTime = cursor.getLong(cursor.getColumnIndex("VISITTIME"));
            long lastVisitTime = cursor.getLong(cursor.getColumnIndex("LASTVISITTIME"));
            long stayTime = cursor.getLong(cursor.getColumnIndex("STAYTIME"));
            int count = countVisitsBefore(ctx, prefid, visitTime);
            PrefVisitData visit = new PrefVisitData(prefid, count, visitTime, lastVisitTime, stayTime);
            visits.add(visit);
        }
        cursor.close();
      }
    } catch (NoClassDefFoundError e) {
        e.printStackTrace();
    } catch (NullPointerException e) {
        e.printStackTrace();
    }
    return visits;
  }

  public static List<PrefVisitData> getVisitsForPref(Context ctx, String prefid) {
    ArrayList visits = new ArrayList();
    try {
      Cursor cursor = ctx.getContentResolver().query(PrefVisit.URI, new String[] { "VISITTIME", "LASTVISITTIME", "STAYTIME" }, 
          "PREFID=?", new String[] { prefid }, "VISITTIME desc");
      if (cursor != null) {
        // Rows come newest first, so counting down from the row count gives each visit its
        // ordinal: three visits get 3, 2 and 1, with 1 the oldest.
        int index = cursor.getCount();
        while (cursor.moveToNext()) {
          long visitTime = cursor.getLong(cursor.getColumnIndex("VISITTIME"));
          long lastVisitTime = cursor.getLong(cursor.getColumnIndex("LASTVISITTIME"));
          long stayTime = cursor.getLong(cursor.getColumnIndex("STAYTIME"));
          PrefVisitData visit = new PrefVisitData(prefid, index, visitTime, lastVisitTime, stayTime);
          visits.add(visit);
          index--;
        }
        cursor.close();
      }
    } catch (NoClassDefFoundError e) {
        e.printStackTrace();
    } catch (NullPointerException e) {
        e.printStackTrace();
    }
    return visits;
  }

  /**
   * Returns the gap from the visit starting at timestamp back to the visit before it. It returns 0
   * when that is the first visit and -1 when no visit starts at that time. The list is newest
   * first, so i + 1 is the earlier visit: visits at 300, 200 and 100 with timestamp 200 give 200 -
   * 100 = 100.
   */
  public static long getIntervalAfterVisit(Context ctx, String prefid, long timestamp) {
    List visits = getVisitsForPref(ctx, prefid);
    for (int i = 0; i < visits.size(); i++) {
        if (((PrefVisitData) visits.get(i)).getVisitTime() == timestamp) {
            if (((PrefVisitData) visits.get(i)).getCount() > 1) {
                return ((PrefVisitData) visits.get(i)).getVisitTime() - ((PrefVisitData) visits.get(i + 1)).getVisitTime();
            } else {
                return 0;
            }
        }
    }
    return -1;
  }

  public static List<String> getFrequentPrefs(Context ctx, int threshold) {
    ArrayList visits = new ArrayList();
    try {
      // The selection becomes WHERE (1) GROUP BY (PREFID), so each row is one PREFID with its
      // visit count, highest count first.
      Cursor cursor = ctx.getContentResolver().query(PrefVisit.URI, new String[] { "PREFID", "count(*)" }, 
          "1) GROUP BY (PREFID", null, "count(*) desc");
      if (cursor != null) {
        while (cursor.moveToNext()) {
            int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
            // Counts are descending, so the loop stops at the first count below threshold:
            // threshold 3 with counts 5, 3, 2 keeps the first two.
            if (count >= threshold) {
                visits.add(cursor.getString(cursor.getColumnIndex("PREFID")));
            } else {
                break;
            }
        }
        cursor.close();
      }
    } catch (NoClassDefFoundError e) {
        e.printStackTrace();
    } catch (NullPointerException e) {
        e.printStackTrace();
    }
    return visits;
  }

  /**
   * True only when every PREFID that RegionConverter lists for the region has at least one visit;
   * an empty list gives true.
   */
  public static boolean isRegionVisited(Context ctx, int regionId) {
    String[] prefs = RegionConverter.getPrefList(regionId);
    String[] arr = prefs;
    for (int n = arr.length, k = 0; k < n; k++) {
        String pref = arr[k];
        if (getLatestVisitForPref(ctx, pref) == null) {
            return false;
        }
    }
    return true;
  }

  public static boolean isAllRegionsVisited(Context ctx) {
    Region[] regions = Region.getList();
    Region[] arr = regions;
    for (int i = 0, n = arr.length; i < n; i++) {
        Region region = arr[i];
        if (!isRegionVisited(ctx, region.getId())) {
            return false;
        }
    }
    return true;
  }

  public static void recordVisit(Context ctx, String prefId, long timestamp) {
    insertVisit(ctx, prefId, timestamp, 0L);
  }

  public static void insertVisit(Context ctx, String prefid, long visitTime, long stayTime) {
    ContentValues values = new ContentValues();
    values.put("PREFID", prefid);
    values.put("VISITTIME", Long.valueOf(visitTime));
    // A new visit starts with LASTVISITTIME equal to VISITTIME, so updateStayTime can find it by
    // that value before any update.
    values.put("LASTVISITTIME", Long.valueOf(visitTime));
    values.put("STAYTIME", Long.valueOf(stayTime));
    ctx.getContentResolver().insert(PrefVisit.URI, values);
  }

  public static void updateLastVisitTime(Context ctx, String prefid, long visitTime, long lastVisitTime) {
    // The row is found by PREFID and VISITTIME. A null prefid, or a lastVisitTime before
    // visitTime, changes nothing.
    if (prefid != null && visitTime <= lastVisitTime) {
        String selection = "( PREFID = ?  AND VISITTIME = ? )";
        String[] selectionArgs = { prefid, String.valueOf(visitTime) };
        ContentValues values = new ContentValues();
        values.put("LASTVISITTIME", Long.valueOf(lastVisitTime));
        ctx.getContentResolver().update(PrefVisit.URI, values, selection, selectionArgs);
    }
  }
  
  public static void updateStayTime(Context ctx, String prefid, long lastVisitTime, long stayTime) {
    if (prefid != null && stayTime >= 0L) {
        // The row is matched by LASTVISITTIME, so callers must pass the value stored now, i.e. the
        // one last written by updateLastVisitTime or insertVisit. Negative stay times are ignored.
        String selection = "( PREFID = ?  AND LASTVISITTIME = ? )";
        String[] selectionArgs = { prefid, String.valueOf(lastVisitTime) };
        ContentValues values = new ContentValues();
        values.put("STAYTIME", Long.valueOf(stayTime));
        ctx.getContentResolver().update(PrefVisit.URI, values, selection, selectionArgs);
    }
  }
}
