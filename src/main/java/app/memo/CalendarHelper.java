/*
 * Each lookup queries the provider again, with no cache: getCalendars lists the visible calendars
 * the user can write to, ordered by id, and getSelectedCalendar matches the stored id against that
 * list or falls back to its first entry. The id and info getters and insertEvent all go through
 * that choice. Permission errors are caught and logged, so callers get null, 0 or -1 instead of an
 * exception.
 */
package app.memo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.util.DebugLog;
import calendar.CalendarEntry;
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;

/**
 * Reads and writes the device calendar that the memo setting ("preference_emomemo_calendar")
 * selects. Without a stored selection, or when that calendar is gone, the first writable
 * calendar is used. Callers hold the calendar permissions.
 */
public abstract class CalendarHelper {
    private static final String TAG = "CalendarHelper";
    private static final String KEY_CALENDAR = "preference_emomemo_calendar";

    /**
     * The cursor is read by position, so this order fixes index 0 as the id, 1 as the display name
     * and 2 as the account name.
     */
    private static final String[] CALENDAR_FIELDS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME
    };

    /** The visible calendars that events can be written to; null when they can't be read. */
    public static List<CalendarEntry> getCalendars(Context context) {
        // Keeps calendars that are visible and whose access level is contributor or higher; the
        // level is passed as a bound argument.
        String selection = CalendarContract.Calendars.VISIBLE + " = 1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
        String[] args = {String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
        Cursor cursor;
        try {
            // A missing permission ends here and, like a null cursor, gives null, so callers treat
            // both as "calendars can't be read".
            cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    CALENDAR_FIELDS, selection, args, CalendarContract.Calendars._ID + " ASC");
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "getCalendars: " + e);
            return null;
        }
        if (cursor == null) {
            return null;
        }
        List<CalendarEntry> calendars = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                calendars.add(new CalendarEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closing in finally frees the cursor even when a row fails to read.
            cursor.close();
        }
        return calendars;
    }

    /** The selected calendar's id, the first writable one's without a valid selection, or -1. */
    public static int getSelectedCalendarId(Context context) {
        CalendarEntry entry = getSelectedCalendar(context);
        return entry != null ? entry.getId() : -1;
    }

    public static int getCalendarId(Context context) {
        return getSelectedCalendarId(context);
    }

    public static CalendarInfo getCalendarInfo(Context context) {
        CalendarEntry entry = getSelectedCalendar(context);
        // The calendar's account name becomes the CalendarInfo storage name.
        return entry != null ? new CalendarInfo(entry.getId(), entry.getAccountName()) : null;
    }

    private static CalendarEntry getSelectedCalendar(Context context) {
        List<CalendarEntry> calendars = getCalendars(context);
        if (calendars == null || calendars.isEmpty()) {
            return null;
        }
        // With nothing stored the default -1 is compared; a stored id whose calendar has since
        // gone matches no entry either.
        int stored = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CALENDAR, -1);
        for (CalendarEntry entry : calendars) {
            if (entry.getId() == stored) {
                return entry;
            }
        }
        // The query sorts by ascending id, so the fallback is the writable calendar with the
        // lowest id.
        return calendars.get(0);
    }

    /** Replaces the description of event id; returns the count of rows changed. */
    public static int updateEventDescription(Context context, String description, long id) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DESCRIPTION, description);
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        try {
            // The result is 0 when no event has this id, as well as when permission is denied.
            return context.getContentResolver().update(uri, values, null, null);
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "updateEventDescription: " + e);
            return 0;
        }
    }

    /**
     * Writes the event as an all-day event on the picked day into the selected calendar. Returns
     * the new event's id, or -1 when there is no calendar or the insert fails.
     */
    public static long insertEvent(Context context, EventRegistration registration) {
        int calendarId = getCalendarId(context);
        if (calendarId < 0) {
            return -1;
        }
        EventInfo2Data event = registration.getEvent();
        // Calendar provider all-day events start at midnight UTC, so the day is built in a UTC
        // calendar.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar picked = registration.getDate();
        // clear() zeroes the time fields; only year, month and day are then set from the picked
        // date's own fields, so a pick at 23:30 local time still gives that same day at 00:00 UTC.
        day.clear();
        day.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, event.getName());
        // Falls back to the address when the place is null.
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getPlace() != null ? event.getPlace() : event.getAddress());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDesc());
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
        // The end is exactly one day later: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        values.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 24L * 60 * 60 * 1000);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            // The new row's id is the last path segment of the returned URI.
            return uri != null ? ContentUris.parseId(uri) : -1;
        } catch (SecurityException | IllegalArgumentException e) {
            DebugLog.logError(TAG, "insertEvent: " + e);
            return -1;
        }
    }
}
