/*
 * Wraps the Android content resolver with static readers and writers for the HabitHistory,
 * HabitSummary, DayHabit, Visits and Homes tables. Each reader turns cursor rows into data
 * objects, and each writer turns a data object into ContentValues. Habit times are kept as 1-based
 * five-minute clock slots, which clockTypeToSeconds, timeToClockIndex and the range counters
 * convert to and from seconds of the day. getHabitClockCalendar looks up a slot in HabitFromUser,
 * then in HabitSummary for the given day type, then in HabitSummary for day type 8. The day
 * summary readers fold rows of habits 1, 6 and 8 into DaySummary records, while flags and stored
 * times go through HabitData and SharedDataStore.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.citycode.HabitExplorer;
import app.config.HolidayCalendar;
import app.device2.DebugFlags;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import jp.co.welrirel.android.environment.db.contact.HabitData;
import jp.co.welrirel.android.environment.db.contact.HomeData;
import jp.co.welrirel.android.environment.db.contact.Homes;
import jp.co.welrirel.android.environment.db.contact.Visits;
import jp.co.welrirel.android.environment.db.data.DayHabitData;
import jp.co.welrirel.android.environment.db.data.HabitHistoryData;
import jp.co.welrirel.android.environment.db.data.HabitSummaryData;
import jp.co.welrirel.android.environment.db.data.VisitData;

public abstract class BackupNotifier {
    /**
     * Holds one day's clock slots for habits 1, 6 and 8, filled by getDaySummary, getDaySummaries
     * and getWeekdaySummary; every field except dayKey is public and mutable.
     */
    public static class DaySummary {
        /**
         * Only the key is taken here; every other field keeps its default until a reader fills it.
         */
        public DaySummary(int k) { dayKey = k; }
        /**
         * Comes from getDayKey for a real day, or is -1 when built by getWeekdaySummary.
         */
        public final int dayKey;
        /**
         * 0x240 (576) stays in any clock field that no matching row fills, and also in weekday
         * until a caller sets it.
         */
        // Clock slots of habits 1, 6 and 8, under the names that DayTypeRows reads.
        public int departTime = 0x240;
        public int returnTime = 0x240;
        public int alarmTime = 0x240;
        public int weekday = 0x240;
        /**
         * Set only by getDaySummaries from HolidayCalendar; getDaySummary and getWeekdaySummary
         * leave it false.
         */
        public boolean holiday = false;
    }
    
    //---- HabitHistory table ----
    public static int countHabitHistories(Context c) {
        // The count(*) projection yields one row whose first column is the row count; a null
        // cursor or a cursor with no row leaves the result at 0.
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"count(*) AS count"},
                null, null, null);
        int result = 0;
        if (cur != null) {
            if (cur.moveToFirst()) result = cur.getInt(0);
            cur.close();
        }
        return result;
    }
    
    /**
     * A bound applies only when it is greater than zero, so 0 or a negative value leaves that side
     * open, and with both open every row is returned. BETWEEN includes both ends, so start 1000
     * and end 2000 match DAYTIME 1000 and 2000. Rows come back in ascending DAYTIME.
     */
    public static List getHabitHistoriesInRange(Context c, long start, long end) {
        List list = new ArrayList();
        String[] cols = {"HABITHISTRYID", "HABITTYPEID", "CLOCKTYPEID", "DAYTIME", "POINT"};
        String where = null;
        String[] args = null;
        if (start > 0 && end > 0) {
            where = "DAYTIME BETWEEN ? AND ?";
            args = new String[]{Long.toString(start), Long.toString(end)};
        } else if (start > 0) {
            where = "DAYTIME >= ?";
            args = new String[]{Long.toString(start)};
        } else if (end > 0) {
            where = "DAYTIME <= ?";
            args = new String[]{Long.toString(end)};
        }
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI, cols, where, args, "DAYTIME ASC");
        // A null cursor yields an empty list rather than null, so callers can iterate without a
        // check.
        if (cur == null) return list;
        while (cur.moveToNext()) {
            // Column indexes are looked up by name on each row, so the order of cols does not
            // matter.
            long historyId = cur.getLong(cur.getColumnIndex("HABITHISTRYID"));
            int habitTypeId = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int clockTypeId = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            long daytime = cur.getLong(cur.getColumnIndex("DAYTIME"));
            int point = cur.getInt(cur.getColumnIndex("POINT"));
            list.add(new HabitHistoryData(historyId, habitTypeId, clockTypeId, daytime, point));
        }
        cur.close();
        return list;
    }
    
    /**
     * Filters on both habit type and DAYTYPE, but DAYTYPE is not in the projection and so is not
     * carried into the returned objects; no sort order is passed, so rows come in provider order.
     */
    public static List getHabitHistories(Context c, int habitTypeId, int dayType) {
        List list = new ArrayList();
        String[] cols = {"HABITHISTRYID", "HABITTYPEID", "CLOCKTYPEID", "DAYTIME", "POINT"};
        String where = "HABITTYPEID = ? AND DAYTYPE = ?";
        String[] args = {String.valueOf(habitTypeId), String.valueOf(dayType)};
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI, cols, where, args, null);
        if (cur == null) return list;
        while (cur.moveToNext()) {
            long historyId = cur.getLong(cur.getColumnIndex("HABITHISTRYID"));
            int hTypeId = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int cTypeId = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            long daytime = cur.getLong(cur.getColumnIndex("DAYTIME"));
            int point = cur.getInt(cur.getColumnIndex("POINT"));
            list.add(new HabitHistoryData(historyId, hTypeId, cTypeId, daytime, point));
        }
        cur.close();
        return list;
    }
    
    /**
     * A null selection deletes every row; after this the latest-by-id lookups and the type 2 and 3
     * counters return -1 until rows are inserted again.
     */
    public static void deleteHabitHistories(Context c) {
        c.getContentResolver().delete(EnvInteligenceDBData.HabitHistory.URI, null, null);
    }
    
    public static void insertHabitHistory(Context c, HabitHistoryData data) {
        // HABITHISTRYID is not put here; DAYTYPE is written and is read back only as the filter in
        // getHabitHistories.
        ContentValues cv = new ContentValues();
        cv.put("HABITTYPEID", Integer.valueOf(data.getHabitTypeId()));
        cv.put("CLOCKTYPEID", Integer.valueOf(data.getClockTypeId()));
        cv.put("DAYTIME", Long.valueOf(data.getTimestamp()));
        cv.put("DAYTYPE", Integer.valueOf(data.getDayType()));
        cv.put("POINT", Integer.valueOf(data.getPoint()));
        c.getContentResolver().insert(EnvInteligenceDBData.HabitHistory.URI, cv);
    }
    
    //---- HabitSummary table ----
    public static int countHabitSummaries(Context c) {
        // Same count(*) read as countHabitHistories, returning 0 for a null or empty cursor.
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitSummary.URI,
                new String[]{"count(*) AS count"},
                null, null, null);
        int result = 0;
        if (cur != null) {
            if (cur.moveToFirst()) result = cur.getInt(0);
            cur.close();
        }
        return result;
    }
    
    /**
     * Reads the whole summary table with no filter or order; each row pairs a habit type and day
     * type with the slot in CLOCKTYPEID.
     */
    public static List getHabitSummaries(Context c) {
        List list = new ArrayList();
        String[] cols = {"HABITTYPEID", "CLOCKTYPEID", "SUMPOINT", "DAYTYPE"};
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitSummary.URI, cols, null, null, null);
        if (cur == null) return list;
        while (cur.moveToNext()) {
            int habitTypeId = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int clockTypeId = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            int dayType = cur.getInt(cur.getColumnIndex("DAYTYPE"));
            int sumPoint = cur.getInt(cur.getColumnIndex("SUMPOINT"));
            list.add(new HabitSummaryData(habitTypeId, clockTypeId, sumPoint, dayType));
        }
        cur.close();
        return list;
    }
    
    /**
     * Clears every summary row, after which queryClockIndexFromSummary returns -1 and
     * getWeekdaySummary returns all slots at 0x240.
     */
    public static void deleteHabitSummaries(Context c) {
        c.getContentResolver().delete(EnvInteligenceDBData.HabitSummary.URI, null, null);
    }
    
    /**
     * Rows written here are what queryClockIndexFromSummary and getWeekdaySummary later match by
     * HABITTYPEID and DAYTYPE.
     */
    public static void insertHabitSummary(Context c, HabitSummaryData data) {
        ContentValues cv = new ContentValues();
        cv.put("HABITTYPEID", Integer.valueOf(data.getHabitTypeId()));
        cv.put("CLOCKTYPEID", Integer.valueOf(data.getClockTypeId()));
        cv.put("SUMPOINT", Integer.valueOf(data.getSumPoint()));
        cv.put("DAYTYPE", Integer.valueOf(data.getDayType()));
        c.getContentResolver().insert(EnvInteligenceDBData.HabitSummary.URI, cv);
    }
    
    //---- DayHabit table ----
    public static int countDayHabits(Context c) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.DayHabit.URI,
                new String[]{"count(*) AS count"},
                null, null, null);
        int result = 0;
        if (cur != null) {
            if (cur.moveToFirst()) result = cur.getInt(0);
            cur.close();
        }
        return result;
    }
    
    /**
     * Same bound rules as getHabitHistoriesInRange, applied to the DayHabit DAYTIME column, with
     * rows in ascending DAYTIME.
     */
    public static List getDayHabits(Context c, long start, long end) {
        List list = new ArrayList();
        String[] cols = {"DAYTIME", "HABITTYPEID", "DAYCOUNT", "DAYTYPE"};
        String where = null;
        String[] args = null;
        if (start > 0 && end > 0) {
            where = "DAYTIME BETWEEN ? AND ?";
            args = new String[]{Long.toString(start), Long.toString(end)};
        } else if (start > 0) {
            where = "DAYTIME >= ?";
            args = new String[]{Long.toString(start)};
        } else if (end > 0) {
            where = "DAYTIME <= ?";
            args = new String[]{Long.toString(end)};
        }
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.DayHabit.URI, cols, where, args, "DAYTIME ASC");
        if (cur == null) return list;
        while (cur.moveToNext()) {
            long daytime = cur.getLong(cur.getColumnIndex("DAYTIME"));
            int habitTypeId = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int daycount = cur.getInt(cur.getColumnIndex("DAYCOUNT"));
            int dayType = cur.getInt(cur.getColumnIndex("DAYTYPE"));
            list.add(new DayHabitData(daytime, habitTypeId, daycount, dayType));
        }
        cur.close();
        return list;
    }
    
    public static void insertDayHabit(Context c, DayHabitData data) {
        ContentValues cv = new ContentValues();
        cv.put("DAYTIME", Long.valueOf(data.getDaytime()));
        cv.put("HABITTYPEID", Integer.valueOf(data.getHabitTypeId()));
        cv.put("DAYCOUNT", Integer.valueOf(data.getDaycount()));
        cv.put("DAYTYPE", Integer.valueOf(data.getDayType()));
        c.getContentResolver().insert(EnvInteligenceDBData.DayHabit.URI, cv);
    }
    
    //---- Visits table ----
    public static int countVisits(Context c) {
        Cursor cur = c.getContentResolver().query(
                Visits.URI,
                new String[]{"count(*) AS count"},
                null, null, null);
        int result = 0;
        if (cur != null) {
            if (cur.moveToFirst()) result = cur.getInt(0);
            cur.close();
        }
        return result;
    }
    
    /**
     * Bounds apply to STARTTIME with the same rules: a value at or below zero leaves that side
     * open. GENRE and LANDMARKID are read with getString, which gives null for a NULL column.
     */
    public static List getVisitsInRange(Context c, long start, long end) {
        List list = new ArrayList();
        String[] cols = {"_id", "GENREID", "STARTTIME", "IDLETIME", "GENRE", "LANDMARKID", "VISITCOUNT"};
        String where = null;
        String[] args = null;
        if (start > 0 && end > 0) {
            where = "STARTTIME BETWEEN ? AND ?";
            args = new String[]{Long.toString(start), Long.toString(end)};
        } else if (start > 0) {
            where = "STARTTIME >= ?";
            args = new String[]{Long.toString(start)};
        } else if (end > 0) {
            where = "STARTTIME <= ?";
            args = new String[]{Long.toString(end)};
        }
        Cursor cur = c.getContentResolver().query(
                Visits.URI, cols, where, args, "STARTTIME ASC");
        if (cur == null) return list;
        while (cur.moveToNext()) {
            long id = cur.getLong(cur.getColumnIndex("_id"));
            int genreId = cur.getInt(cur.getColumnIndex("GENREID"));
            long startTime = cur.getLong(cur.getColumnIndex("STARTTIME"));
            long idleTime = cur.getLong(cur.getColumnIndex("IDLETIME"));
            String genre = cur.getString(cur.getColumnIndex("GENRE"));
            String landmarkId = cur.getString(cur.getColumnIndex("LANDMARKID"));
            int visitCount = cur.getInt(cur.getColumnIndex("VISITCOUNT"));
            list.add(new VisitData(id, genreId, startTime, idleTime, genre, landmarkId, visitCount));
        }
        cur.close();
        return list;
    }
    
    /**
     * A null selection removes every Homes row.
     */
    public static void deleteHomes(Context c) {
        c.getContentResolver().delete(Homes.URI, null, null);
    }
    
    /**
     * The _id is not written; the remaining six columns read back by getVisitsInRange are put.
     */
    public static void insertVisit(Context c, VisitData data) {
        ContentValues cv = new ContentValues();
        cv.put("GENREID", Integer.valueOf(data.getGenreid()));
        cv.put("STARTTIME", Long.valueOf(data.getStarttime()));
        cv.put("IDLETIME", Long.valueOf(data.getIdletime()));
        cv.put("GENRE", data.getGenre());
        cv.put("LANDMARKID", data.getLandmarkid());
        cv.put("VISITCOUNT", Integer.valueOf(data.getVisitCount()));
        c.getContentResolver().insert(Visits.URI, cv);
    }
    
    //---- Homes table ----
    public static int countHomes(Context c) {
        Cursor cur = c.getContentResolver().query(
                Homes.URI,
                new String[]{"count(*) AS count"},
                null, null, null);
        int result = 0;
        if (cur != null) {
            if (cur.moveToFirst()) result = cur.getInt(0);
            cur.close();
        }
        return result;
    }
    
    /**
     * No filter or sort order is passed; coordinates are read as floats, matching insertHome,
     * which stores them as Float.
     */
    public static List getHomes(Context c) {
        List list = new ArrayList();
        String[] cols = {"TIMESTAMP", "LATITUDE", "LONGITUDE", "TYPEID", "CONFIRMED"};
        Cursor cur = c.getContentResolver().query(Homes.URI, cols, null, null, null);
        if (cur == null) return list;
        while (cur.moveToNext()) {
            long timestamp = cur.getLong(cur.getColumnIndex("TIMESTAMP"));
            float latitude = cur.getFloat(cur.getColumnIndex("LATITUDE"));
            float longitude = cur.getFloat(cur.getColumnIndex("LONGITUDE"));
            int typeId = cur.getInt(cur.getColumnIndex("TYPEID"));
            int confirmed = cur.getInt(cur.getColumnIndex("CONFIRMED"));
            list.add(new HomeData(timestamp, latitude, longitude, typeId, confirmed));
        }
        cur.close();
        return list;
    }
    
    public static void insertHome(Context c, HomeData h) {
        ContentValues cv = new ContentValues();
        cv.put("TIMESTAMP", Long.valueOf(h.getTimestamp()));
        cv.put("LATITUDE", Float.valueOf(h.getLatitude()));
        cv.put("LONGITUDE", Float.valueOf(h.getLongitude()));
        cv.put("TYPEID", Integer.valueOf(h.getTypeid()));
        cv.put("CONFIRMED", Integer.valueOf(h.getConfirmed()));
        c.getContentResolver().insert(Homes.URI, cv);
    }
    
    public static boolean isInOffice(Context c) {
        return HabitData.isInOffice(c);
    }
    
    public static void setInOffice(Context c, boolean flag) {
        HabitData.setIsInOffice(c, flag);
    }
    
    /**
     * Habits 1 and 6 are answered from history: the DAYTIME of the newest row on or after the
     * cutoff that getLatestHabitTimeSince computes, or -1. Every other type reads the value kept
     * by HabitData and ignores now.
     */
    public static long getCandidateTime(Context c, int type, long now) {
        if (type == 1 || type == 6) {
            return getLatestHabitTimeSince(c, type, now);
        }
        return HabitData.getCandidateTime(c, type);
    }
    
    public static void setCandidateTime(Context c, int type, long value, String note) {
        HabitData.setCandidateTime(c, type, value, note);
    }
    
    public static void resetCandidateTime(Context c, int candidateType) {
        HabitData.setCandidateTime(c, candidateType, -1, "");
    }
    
    public static long getGoOutMaxTime(Context c) {
        return HabitData.getGoOutMaxTime(c);
    }
    
    public static void setGoOutMaxTime(Context c, long value) {
        HabitData.setGoOutMaxTime(c, value);
    }
    
    public static void resetGoOutMaxTime(Context c) {
        HabitData.setGoOutMaxTime(c, -1);
    }
    
    /**
     * Maps a 1-based five-minute slot to seconds after midnight: slot 1 gives 0, and slot 97 gives
     * 96 × 300 = 28800, which is 08:00.
     */
    public static long clockTypeToSeconds(int clockType) {
        return (clockType - 1) * 5 * 60L;
    }
    
    public static long getThresholdOfficeTime() {
        return HabitData.getThresholdOfficeTime();
    }
    
    public static long getThresholdGoOutTime() {
        return HabitData.getThresholdGoOutTime();
    }
    
    public static long getLatestHabitTimeSince(Context c, int habitType, long now) {
        // The cutoff is one day (86,400,000 ms) before the instant HabitExplorer.nextTimeOfDay
        // returns for 1 and now. Both numbers are joined into the selection text rather than
        // passed as arguments.
        long cutoff = HabitExplorer.nextTimeOfDay(1, now) - 86400000L;
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"DAYTIME"},
                "HABITTYPEID = " + habitType + " AND DAYTIME >= " + cutoff,
                null, "DAYTIME DESC");
        // Returns -1 when there is no cursor or no row. Rows are sorted by DAYTIME descending, so
        // when several rows match, the latest one decides the result.
        if (cur == null) return -1L;
        long daytime = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("DAYTIME")) : -1L;
        cur.close();
        return daytime;
    }
    
    /**
     * Takes the row with the highest HABITHISTRYID, not the latest DAYTIME, and converts its slot
     * inline with the same (slot - 1) × 300 rule as clockTypeToSeconds. Returns -1 when there is
     * no cursor or no row.
     */
    public static long getLatestType1Time(Context c) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"CLOCKTYPEID"},
                "HABITTYPEID = 1",
                null, "HABITHISTRYID desc");
        if (cur == null) return -1L;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1L;
        }
        long clockType = cur.getLong(cur.getColumnIndex("CLOCKTYPEID"));
        cur.close();
        return (clockType - 1L) * 300L;
    }
    
    /**
     * Uses day type 8, which findClockIndex in production mode swaps for today's weekday; a -1
     * from the lookup passes through unchanged.
     */
    public static long getType1Seconds(Context c) {
        int clockIdx = findClockIndex(c, 1, 0x8);
        return (clockIdx == -1) ? -1L : clockTypeToSeconds(clockIdx);
    }
    
    /**
     * Same latest-by-id lookup as getLatestType1Time, applied to habit type 2.
     */
    public static long getLatestType2Time(Context c) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"CLOCKTYPEID"},
                "HABITTYPEID = 2",
                null, "HABITHISTRYID desc");
        if (cur == null) return -1L;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1L;
        }
        long clockType = cur.getLong(cur.getColumnIndex("CLOCKTYPEID"));
        cur.close();
        return (clockType - 1L) * 300L;
    }
    
    public static int countType2InRange(Context c, long fromSecs, long toSecs) {
        // seconds of day to 1-based 5-minute clock slots
        long fromClock = (fromSecs + 300L) / 300L;
        long toClock = (toSecs + 300L) / 300L;
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"count(CLOCKTYPEID)"},
                "HABITTYPEID = 2 AND CLOCKTYPEID >= ? AND CLOCKTYPEID <= ?",
                new String[]{Long.toString(fromClock), Long.toString(toClock)},
                null);
        if (cur == null) return -1;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1;
        }
        int count = cur.getInt(0);
        cur.close();
        return count;
    }
    
    public static long getType2Seconds(Context c) {
        int clockIdx = findClockIndex(c, 2, 0x8);
        return (clockIdx == -1) ? -1L : clockTypeToSeconds(clockIdx);
    }
    
    /**
     * Same latest-by-id lookup, applied to habit type 3.
     */
    public static long getLatestType3Time(Context c) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"CLOCKTYPEID"},
                "HABITTYPEID = 3",
                null, "HABITHISTRYID desc");
        if (cur == null) return -1L;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1L;
        }
        long clockType = cur.getLong(cur.getColumnIndex("CLOCKTYPEID"));
        cur.close();
        return (clockType - 1L) * 300L;
    }
    
    public static int countType3InRange(Context c, long fromSecs, long toSecs) {
        // seconds of day to 1-based 5-minute clock slots
        long fromClock = (fromSecs + 300L) / 300L;
        long toClock = (toSecs + 300L) / 300L;
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"count(CLOCKTYPEID)"},
                "HABITTYPEID = 3 AND CLOCKTYPEID >= ? AND CLOCKTYPEID <= ?",
                new String[]{Long.toString(fromClock), Long.toString(toClock)},
                null);
        if (cur == null) return -1;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1;
        }
        int count = cur.getInt(0);
        cur.close();
        return count;
    }
    
    public static long getType3Seconds(Context c) {
        int clockIdx = findClockIndex(c, 3, 0x8);
        return (clockIdx == -1) ? -1L : clockTypeToSeconds(clockIdx);
    }
    
    /**
     * Unlike types 1 to 3, habit 4 returns the raw DAYTIME of the row with the highest
     * HABITHISTRYID rather than seconds of day.
     */
    public static long getLatestType4Time(Context c) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"DAYTIME"},
                "HABITTYPEID = 4",
                null, "HABITHISTRYID desc");
        if (cur == null) return -1L;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1L;
        }
        long daytime = cur.getLong(cur.getColumnIndex("DAYTIME"));
        cur.close();
        return daytime;
    }
    
    public static long getType4Seconds(Context c) {
        int clockIdx = findClockIndex(c, 4, 0x8);
        return (clockIdx == -1) ? -1L : clockTypeToSeconds(clockIdx);
    }
    
    /**
     * Gives how many seconds timestamp lies after the habit-4 slot time on today's local date, or
     * -1 when no slot is found.
     */
    public static long getType4OffsetSeconds(Context c, long timestamp) {
        int clockIdx = findClockIndex(c, 4, 0x8);
        if (clockIdx == -1) return -1L;
        long secsFromMidnight = clockTypeToSeconds(clockIdx);
        // today is the current local date at midnight (HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND
        // set to 0), so the first term of diff is seconds since that midnight.
        Calendar today = Calendar.getInstance();
        today.set(0xb, 0);
        today.set(0xc, 0);
        today.set(0xd, 0);
        today.set(0xe, 0);
        long diff = (timestamp - today.getTimeInMillis()) / 1000L - secsFromMidnight;
        // wrap the offset into the range of half a day either way
        if (diff > 43200L) {
            diff = -(86400L - diff);
        } else if (diff < -43200L) {
            diff = 86400L + diff;
        }
        return diff;
    }
    
    public static long getType6Seconds(Context c) {
        int clockIdx = findClockIndex(c, 6, 0x8);
        return (clockIdx == -1) ? -1L : clockTypeToSeconds(clockIdx);
    }
    
    /**
     * Counts five-minute steps from midnight of a fixed day up to the clock time of ms moved onto
     * that same day, giving the 1-based slot that holds it, the inverse of clockTypeToSeconds. For
     * 08:00:00 the 97 steps from 00:00 through 08:00 all pass, so it returns 97; 08:04:59 also
     * returns 97.
     */
    public static int timeToClockIndex(long ms) {
        Calendar baseline = Calendar.getInstance();
        baseline.set(2014, 4, 1);
        baseline.set(0xb, 0);
        baseline.set(0xc, 0);
        baseline.set(0xd, 0);
        baseline.set(0xe, 0);
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(ms);
        // Setting year, month and day keeps the hour, minute and second of ms; only the
        // milliseconds are then dropped.
        target.set(2014, 4, 1);
        target.set(0xe, 0);
        
        boolean searching = true;
        int index = 0;
        int result = 0;
        while (searching) {
            if (baseline.getTimeInMillis() <= target.getTimeInMillis()) {
                index++;
                baseline.add(0xc, 5);
            } else {
                result = index;
                searching = false;
            }
            // If more than 720 steps pass, the loop stops and result stays 0; a time on the fixed
            // day needs at most 288 steps.
            if (720 < index) {
                searching = false;
            }
        }
        return result;
    }
    
    /**
     * Tries HabitFromUser for the habit and day type, then HabitSummary for that day type, then
     * HabitSummary for day type 8, and returns null when all three miss. The slot becomes a
     * Calendar on the same fixed day that timeToClockIndex uses, so findClockIndex can convert it
     * straight back.
     */
    public static Calendar getHabitClockCalendar(Context c, int habitType, int dayType) {
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitFromUser.URI,
                new String[]{"CLOCKTYPEID"},
                "HABITTYPEID = ? AND DAYTYPE = ?",
                new String[]{String.valueOf(habitType), String.valueOf(dayType)},
                null);
        int clockIdx = -1;
        if (cur != null) {
            if (cur.moveToFirst()) {
                clockIdx = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
                cur.close();
            } else {
                cur.close();
                clockIdx = queryClockIndexFromSummary(c, habitType, dayType);
            }
        } else {
            clockIdx = queryClockIndexFromSummary(c, habitType, dayType);
        }
        if (clockIdx == -1) {
            clockIdx = queryClockIndexFromSummary(c, habitType, 0x8);
        }
        if (clockIdx == -1) return null;
        
        // Slot 100 gives 99 × 300 = 29700 s, so hours 8, minutes (29700 - 28800) / 60 = 15 and
        // seconds 0. Seconds are always 0 here because every slot is a whole multiple of 300.
        long secs = clockTypeToSeconds(clockIdx);
        int hours = (int) (secs / 60L / 60L);
        int minutes = (int) (secs - hours * 3600) / 60;
        int seconds = (int) (secs - hours * 3600 - minutes * 60);
        
        Calendar result = Calendar.getInstance();
        result.set(2014, 4, 1);
        result.set(0xb, hours);
        result.set(0xc, minutes);
        result.set(0xd, seconds);
        result.set(0xe, 0);
        return result;
    }
    
    /**
     * Like getHabitClockCalendar but skips HabitFromUser, consulting only HabitSummary for dayType
     * and then for day type 8.
     */
    public static Calendar getType1ClockCalendar(Context c, int dayType) {
        int clockIdx = queryClockIndexFromSummary(c, 1, dayType);
        if (clockIdx == -1) {
            clockIdx = queryClockIndexFromSummary(c, 1, 0x8);
        }
        if (clockIdx == -1) return null;
        
        long secs = clockTypeToSeconds(clockIdx);
        int hours = (int) (secs / 60L / 60L);
        int minutes = (int) (secs - hours * 3600) / 60;
        int seconds = (int) (secs - hours * 3600 - minutes * 60);
        
        Calendar result = Calendar.getInstance();
        result.set(2014, 4, 1);
        result.set(0xb, hours);
        result.set(0xc, minutes);
        result.set(0xd, seconds);
        result.set(0xe, 0);
        return result;
    }
    
    public static long readTemporaryHabitTime(Context c, String key) {
        return HabitData.getTemporaryHabitTime(c, key);
    }
    
    public static void setTemporaryHabitTime(Context c, String key, long value) {
        HabitData.setTemporaryHabitTime(c, key, value);
    }
    
    public static void resetTemporaryHabitTime(Context c, String key) {
        HabitData.setTemporaryHabitTime(c, key, -1L);
    }
    
    public static long getOutHomePermTime(Context c) {
        return HabitData.getOutHomePermTime(c);
    }
    
    public static void setOutHomePermTime(Context c, long value) {
        HabitData.setOutHomePermTime(c, value);
    }
    
    public static long getThresholdOutHomeTime() {
        return HabitData.getThresholdOutHome();
    }
    
    /**
     * The status is stored as a long under KeyCurrentHomeStatus with 0L as the default and is
     * narrowed to int here; setCurrentHomeStatus widens it back.
     */
    public static int getCurrentHomeStatus(Context c) {
        return (int) SharedDataStore.getLong(c, "KeyCurrentHomeStatus", 0L);
    }
    
    public static void setCurrentHomeStatus(Context c, int status) {
        SharedDataStore.putLong(c, "KeyCurrentHomeStatus", status);
    }
    
    /**
     * Outside production mode the slot comes straight from HabitSummary with dayType as given, so
     * 8 is looked up literally. In production mode, 8 is replaced by today's DAY_OF_WEEK (1 for
     * Sunday to 7 for Saturday), the slot is resolved to a Calendar and converted back through
     * timeToClockIndex. A result of -1 means nothing was found.
     */
    public static int findClockIndex(Context c, int habitType, int dayType) {
        if (!DebugFlags.isProductionMode()) {
            return queryClockIndexFromSummary(c, habitType, dayType);
        }
        // Habit 1 goes through getType1ClockCalendar, so HabitFromUser is never consulted for it.
        if (habitType == 1) {
            int resolvedDayType = dayType;
            if (dayType == 8) {
                Calendar now = Calendar.getInstance();
                resolvedDayType = now.get(7);
            }
            Calendar cal = getType1ClockCalendar(c, resolvedDayType);
            return (cal == null) ? -1 : timeToClockIndex(cal.getTimeInMillis());
        } else {
            int resolvedDayType = dayType;
            if (dayType == 8) {
                Calendar now = Calendar.getInstance();
                resolvedDayType = now.get(7);
            }
            Calendar cal = getHabitClockCalendar(c, habitType, resolvedDayType);
            return (cal == null) ? -1 : timeToClockIndex(cal.getTimeInMillis());
        }
    }
    
    /**
     * Reads only the first matching summary row; if several rows share habit and day type, the one
     * taken depends on provider order. Returns -1 for a null or empty cursor.
     */
    private static int queryClockIndexFromSummary(Context c, int habitType, int dayType) {
        String[] cols = {"CLOCKTYPEID"};
        String where = "HABITTYPEID = ? AND DAYTYPE = ?";
        String[] args = {String.valueOf(habitType), String.valueOf(dayType)};
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitSummary.URI, cols, where, args, null);
        if (cur == null) return -1;
        if (!cur.moveToFirst()) {
            cur.close();
            return -1;
        }
        int clockIdx = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
        cur.close();
        return clockIdx;
    }
    
    /**
     * Clamps ts to its local day, from 00:00:00.000 to 23:59:59.999, and folds that day's history
     * rows for habits 1, 6 and 8 into one DaySummary. No sort order is given, so when a habit has
     * several rows that day, the last row the cursor returns wins. Returns null only when the
     * query gives no cursor.
     */
    public static DaySummary getDaySummary(Context c, long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(0xb, 0);
        cal.set(0xc, 0);
        cal.set(0xd, 0);
        cal.set(0xe, 0);
        long dayStart = cal.getTimeInMillis();
        cal.set(0xb, 23);
        cal.set(0xc, 59);
        cal.set(0xd, 59);
        cal.set(0xe, 999);
        long dayEnd = cal.getTimeInMillis();
        
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("HABITTYPEID ").append("in ('1', ")
                .append("'6', ").append("'8') ")
                .append("AND DAYTIME ").append("BETWEEN ? AND ? ");
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"HABITTYPEID", "CLOCKTYPEID"},
                whereBuilder.toString(),
                new String[]{String.valueOf(dayStart), String.valueOf(dayEnd)},
                null);
        if (cur == null) return null;
        
        // cal now holds 23:59:59.999 of the same day, so the key and weekday still belong to the
        // date of ts.
        DaySummary summary = new DaySummary(getDayKey(cal));
        summary.weekday = cal.get(7);
        while (cur.moveToNext()) {
            int habitType = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int clockType = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            switch (habitType) {
                case 1:
                    summary.departTime = clockType;
                    break;
                case 6:
                    summary.returnTime = clockType;
                    break;
                case 8:
                    summary.alarmTime = clockType;
                    break;
            }
        }
        cur.close();
        return summary;
    }
    
    /**
     * Multiplies the year, 100 and DAY_OF_YEAR; since DAY_OF_YEAR starts at 1, the key is never 0
     * for a positive year.
     */
    private static int getDayKey(Calendar cal) {
        int year = cal.get(1);
        int dayOfYear = cal.get(6);
        return year * 100 * dayOfYear;
    }
    
    /**
     * Reads every history row for habits 1, 6 and 8 in ascending DAYTIME and starts a new
     * DaySummary whenever a row's day key differs from the previous row's. Each run of rows from
     * one day becomes one entry, and a later row overwrites an earlier slot of the same habit.
     * Returns null if there is no cursor and an empty list if no rows match.
     */
    public static ArrayList getDaySummaries(Context c) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("HABITTYPEID ").append("in ('1', ")
                .append("'6', ").append("'8') ");
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI,
                new String[]{"DAYTIME", "HABITTYPEID", "CLOCKTYPEID"},
                whereBuilder.toString(),
                null,
                "DAYTIME ASC ");
        if (cur == null) return null;
        
        ArrayList summaries = new ArrayList();
        DaySummary current = null;
        Calendar cal = Calendar.getInstance();
        // todayKey is taken before cal is reused; from here on cal only holds the current row's
        // time.
        int todayKey = getDayKey(cal);
        
        while (cur.moveToNext()) {
            long ts = cur.getLong(cur.getColumnIndex("DAYTIME"));
            cal.setTimeInMillis(ts);
            int dayKey = getDayKey(cal);
            // Rows whose key equals today's are skipped, so the current day never gets an entry.
            if (dayKey == todayKey) continue;
            
            if (current == null || current.dayKey != dayKey) {
                current = new DaySummary(dayKey);
                current.weekday = cal.get(7);
                int year = cal.get(1);
                int month = cal.get(2);
                // Calendar.MONTH is 0-based, hence month + 1 for HolidayCalendar; DAY_OF_MONTH is
                // passed as is.
                current.holiday = HolidayCalendar.isHoliday(year, month + 1, cal.get(5));
                summaries.add(current);
            }
            
            int habitType = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int clockType = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            switch (habitType) {
                case 1:
                    current.departTime = clockType;
                    break;
                case 6:
                    current.returnTime = clockType;
                    break;
                case 8:
                    current.alarmTime = clockType;
                    break;
            }
        }
        cur.close();
        return summaries;
    }
    
    /**
     * Reads the day-type-8 summary rows for habits 1, 6 and 8 into a DaySummary keyed -1. weekday
     * stays 0x240 and holiday stays false because no date is involved. Returns null for a null
     * context or a missing cursor.
     */
    public static DaySummary getWeekdaySummary(Context c) {
        if (c == null) return null;
        
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("DAYTYPE = '8' ").append("AND HABITTYPEID ")
                .append("in ('1', ").append("'6', ").append("'8') ");
        Cursor cur = c.getContentResolver().query(
                EnvInteligenceDBData.HabitSummary.URI,
                new String[]{"HABITTYPEID", "CLOCKTYPEID"},
                whereBuilder.toString(),
                null, null);
        if (cur == null) return null;
        
        DaySummary summary = new DaySummary(-1);
        while (cur.moveToNext()) {
            int habitType = cur.getInt(cur.getColumnIndex("HABITTYPEID"));
            int clockType = cur.getInt(cur.getColumnIndex("CLOCKTYPEID"));
            switch (habitType) {
                case 1:
                    summary.departTime = clockType;
                    break;
                case 6:
                    summary.returnTime = clockType;
                    break;
                case 8:
                    summary.alarmTime = clockType;
                    break;
            }
        }
        cur.close();
        return summary;
    }
}
