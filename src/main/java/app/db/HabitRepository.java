package app.db;

import android.content.Context;

import java.util.List;

/**
 * The habit, visit and home store as most callers name it: every helper of BackupNotifier, plus the
 * forms some callers use for the same queries.
 */
public abstract class HabitRepository extends BackupNotifier {

    /** Type 2 (leave home) clock slots between two times of day in seconds, or -1. */
    public static int countType2ClocksBetween(Context c, long fromSecs, long toSecs) {
        return countType2InRange(c, fromSecs, toSecs);
    }

    /** Type 3 (return home) clock slots between two times of day in seconds, or -1. */
    public static int countType3ClocksBetween(Context c, long fromSecs, long toSecs) {
        return countType3InRange(c, fromSecs, toSecs);
    }

    public static List getHabitHistoriesByType(Context c, int habitTypeId, int dayType) {
        return getHabitHistories(c, habitTypeId, dayType);
    }

    public static List loadVisits(Context c, long start, long end) {
        return getVisitsInRange(c, start, end);
    }

    /** Records that the stay in the office has been learned. */
    public static void setOfficeStayLearned(Context c, boolean learned) {
        setInOffice(c, learned);
    }
}
