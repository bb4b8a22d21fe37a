/*
 * Static helpers for the care-list code: a text label for a span of days, the calendar events
 * overlapping one day, and two ways of pruning stored suggestions against a freshly built list.
 * The class is abstract and has only static members.
 */
package jp.co.welrirel.android.emopar.brain.planner.carelist;

import app.db.CareListRepository;

import app.consent.ConsentPreferenceManager;
import app.timeline.DatedLabel;
import app.util.DateUtils;
import app.util.DebugLog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.schedule.CalendarInstances;
import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner;
import jp.co.welrirel.android.environment.db.data.CareListSuggestItem;

public abstract class CareListUtil {
    static String getRelativeDayLabel(Context context, long relativeTime) {
        // Integer division truncates toward zero, e.g. an interval of 7.9 days gives 7, which
        // falls in the 6 to 8 band.
        int day = (int) (relativeTime / TimeUnit.DAYS.toMillis(1L));
        String label;
        int d;
        // Bands are checked in order and widen with the span, from plus or minus one day around
        // multiples of 7 up to 20-day bands near 545 and 730 days; a day count between bands, or a
        // negative one, reaches the final branch.
        if (6 <= day && day <= 8) {
            d = 2131887098;
            label = context.getString(d);
            return label;
        } else if (13 <= day && day <= 15) {
            d = 2131888222;
            label = context.getString(d);
            return label;
        } else if (20 <= day && day <= 22) {
            d = 2131888208;
            label = context.getString(d);
            return label;
        } else if (27 <= day && day <= 32) {
            d = 2131887096;
            label = context.getString(d);
            return label;
        } else if (55 <= day && day <= 65) {
            d = 2131888221;
            label = context.getString(d);
            return label;
        } else if (85 <= day && day <= 95) {
            d = 2131888207;
            label = context.getString(d);
            return label;
        } else if (115 <= day && day <= 125) {
            d = 2131886710;
            label = context.getString(d);
            return label;
        } else if (145 <= day && day <= 155) {
            d = 2131886702;
            label = context.getString(d);
            return label;
        } else if (175 <= day && day <= 185) {
            d = 2131886820;
            label = context.getString(d);
            return label;
        } else if (205 <= day && day <= 215) {
            d = 2131887941;
            label = context.getString(d);
            return label;
        } else if (235 <= day && day <= 245) {
            d = 2131886633;
            label = context.getString(d);
            return label;
        } else if (265 <= day && day <= 275) {
            d = 2131887049;
            label = context.getString(d);
            return label;
        } else if (295 <= day && day <= 305) {
            d = 2131888205;
            label = context.getString(d);
            return label;
        } else if (325 <= day && day <= 335) {
            d = 2131886635;
            label = context.getString(d);
            return label;
        } else if (360 <= day && day <= 370) {
            d = 2131887099;
            label =  context.getString(d);
            return label;
        } else if (535 <= day && day <= 555) {
            d = 2131887100;
            label = context.getString(d);
            return label;
        } else if (720 <= day && day <= 740) {
            d = 2131888223;
            label = context.getString(d);
            return label;
        } else {
            // The fallback prefixes the day count to a resource string, e.g. 10 days gives "10"
            // followed by that string.
            label = context.getString(2131886261);
            label = day + label;
            return label;
        }
    }
    public static ArrayList getScheduleItems(Context context, int dayOfOffset) {
        ArrayList ret = new ArrayList();
        
        // Without full consent for SchedulePlanner an empty list is returned and the calendar is
        // not queried.
        if(!ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(SchedulePlanner.class.getName())) {
            DebugLog.debugLog("CareListUtil","getSchedule():SchedulePlanner disable");
            return ret;
        }

        String TAG = "CareListUtil";
        
        Calendar cal = Calendar.getInstance();
        // startLong is the current time, captured before the calendar is cleared to midnight.
        long startLong = cal.getTimeInMillis();
        DateUtils.clearTimeOfDay(cal);
        cal.add(Calendar.DAY_OF_MONTH, dayOfOffset);
        long todayLong = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowLong = cal.getTimeInMillis();
        // For today or a past offset the lower bound stays at now, so events that already ended
        // are dropped; for a future day the whole day from midnight counts.
        if(dayOfOffset > 0){
            startLong = todayLong;
        }
        ArrayList scheduleList = CalendarInstances.queryInstancesFiltered(context, todayLong, tomorrowLong, false);
        if (scheduleList == null) {
            DebugLog.debugLog(TAG, "getSchedule():ScheduleCommon.getScheduleList is null");
            return ret;
        }
        Iterator scheduleIterator = scheduleList.iterator();

        while (scheduleIterator.hasNext()) {
            CalendarInstances.CalendarEvent itr = (CalendarInstances.CalendarEvent) scheduleIterator.next();
            String title = null;
            long startTime = 0L;
            long endTime = 0L;
            long id = 0L;
            boolean allDay = false;
            title = itr.title;
            if (title != null && !title.equals("")) {
                id = itr.eventId;
                startTime = itr.beginTime;
                endTime = itr.endTime;
                allDay = itr.allDay;
                // The flag is false only when the organizer is non-null and contains the literal
                // substring checked; a null organizer counts as true.
                boolean fromSmartPhone = itr.organizer != null && itr.organizer.contains("docomo") ? false : true;
                // all-day events are shifted by the raw time zone offset
                if (allDay) {
                    // The raw offset ignores daylight saving, e.g. at UTC+9 both times move back 9
                    // hours whatever the season.
                    long offset = (long) TimeZone.getDefault().getRawOffset();
                    startTime -= offset;
                    endTime -= offset;
                }

                // An event is kept when it overlaps the window from startLong to the next
                // midnight; an event ending exactly at startLong is excluded.
                if (startTime < tomorrowLong && endTime > startLong) {
                    DatedLabel schedule = new DatedLabel(id, title, startTime, endTime, fromSmartPhone, allDay);
                    ret.add(schedule);
                }
            }
        }

        return ret;
    }

    /**
     * Stored items equal to a new one are left alone, stored items whose title matches a new item
     * but which are not equal to it are deleted, and stored items with titles absent from the new
     * list are kept; e.g. a stored "A" with an old window is deleted when a new "A" has a
     * different window, while a stored "B" survives.
     */
    static void reconcileSuggestions(Context context, List suggestions, List newSuggestions) {
        List removeList = new ArrayList();
        // 新規サジェストに含まれるタイトルのみ登録されているものを除去する
        HashSet titleSet = new HashSet();

        Iterator newIterator = newSuggestions.iterator();
        while (newIterator.hasNext()) {
            CareListSuggestItem sub = (CareListSuggestItem) newIterator.next();
            titleSet.add(sub.getTitle());
        }

        Iterator suggestionIterator = suggestions.iterator();

        while (suggestionIterator.hasNext()) {
            CareListSuggestItem sub = (CareListSuggestItem) suggestionIterator.next();
            if (newSuggestions.contains(sub)) {
                removeList.add(sub);
            } else if (titleSet.contains(sub.getTitle())) {
                CareListRepository.deleteSuggestItem(context, sub.getId());
            }
        }

    }

    /**
     * Unlike reconcileSuggestions, every stored item not equal to one in the new list is deleted,
     * including titles that no longer appear at all.
     */
    static void removeUnmatched(Context context, List suggestions, List newSuggestions) {
        List removeList = new ArrayList();
        Iterator suggestionIterator = suggestions.iterator();

        while (suggestionIterator.hasNext()) {
            CareListSuggestItem sub = (CareListSuggestItem) suggestionIterator.next();
            if (newSuggestions.contains(sub)) {
                removeList.add(sub);
            } else {
                DebugLog.debugLog("CareListUtil", "remove:" + sub.getTitle() + " type:" + sub.getType());
                CareListRepository.deleteSuggestItem(context, sub.getId());
            }
        }

    }
}
