/*
 * Keeps the stored element table in step with outside sources, then turns new elements into
 * keywords. updateElements first drops rows whose positive time limit has passed. It then syncs
 * calendar events, the home-prefecture setting and the favourite-season setting, and reports
 * whether anything changed. generateKeywords is a separate pass: it expands every element with
 * status 0 through ElementKeywords.createKeywords and marks it with status 1, so rows written by
 * the sync are picked up on the next call.
 */
package app.element;

import app.citycode.CityCodeExplorer;
import app.db.MyElementRepository;
import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

public abstract class ElementUpdater {

    /**
     * Maps the stored values "1" to "4" onto the four season names. Any other value, including
     * null, returns null, which updateSeason treats as no season chosen.
     */
    private static String seasonNumberToName(String number) {
        String name = null;
        if ("1".equals(number)) {
            name = "春";
        } else if ("2".equals(number)) {
            name = "夏";
        } else if ("3".equals(number)) {
            name = "秋";
        } else if ("4".equals(number)) {
            name = "冬";
        }
        return name;
    }

    public static boolean updateElements(Context context) {
        List allElements = MyElementRepository.getAllElements(context);
        long now = System.currentTimeMillis();
        boolean updated = false;

        for (Object obj : allElements) {
            MyElementData element = (MyElementData) obj;
            Long timeLimit = element.getTimeLimit();
            // A null or non-positive limit means the element never expires; only limits strictly
            // before now are removed.
            if (timeLimit != null && timeLimit > 0 && timeLimit < now) {
                MyElementRepository.deleteByWordAndCategory(context, element);
                updated = true;
            }
        }

        // Each sync is called into its own variable before OR-ing, so all three always run even
        // when an earlier step already reported a change.
        boolean scheduleChanged = updateSchedule(context);
        updated |= scheduleChanged;

        boolean homeCountryChanged = updateHomeCountry(context);
        updated |= homeCountryChanged;

        boolean seasonChanged = updateSeason(context);
        updated |= seasonChanged;

        return updated;
    }

    private static boolean updateHomeCountry(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String homeCountryCode = prefs.getString("preference_your_homecountry", null);
        String homeCountryName = homeCountryCode != null
                ? CityCodeExplorer.getInstance(context).getPrefectureNameByCode(homeCountryCode)
                : null;

        List existing = MyElementRepository.getElementsByCategories(context, new String[]{"homecountry"});
        String existingWord = null;
        boolean updated = false;

        // Exactly one existing row counts as the current value. More than one row is wiped and
        // existingWord stays null, so a preference that is set gets re-inserted below.
        if (existing.size() == 1) {
            existingWord = ((MyElementData) existing.get(0)).getWord();
        } else if (existing.size() > 1) {
            MyElementRepository.deleteByCategory(context, "homecountry");
            updated = true;
        }

        // Three outcomes: a new or different name replaces the category with a single row, an
        // equal name does nothing, and a cleared preference removes any existing rows.
        if (homeCountryName != null) {
            if (!homeCountryName.equals(existingWord)) {
                MyElementRepository.deleteByCategory(context, "homecountry");
                MyElementData newElement = new MyElementData(homeCountryName, "homecountry");
                MyElementRepository.insertElementIfAbsent(context, newElement);
                updated = true;
                DebugLog.debugLog("MyElementManager", "updateElementHome() add MyElement Home Country : " + homeCountryName);
            }
        } else if (existing.size() > 0) {
            MyElementRepository.deleteByCategory(context, "homecountry");
            updated = true;
        }

        return updated;
    }

    private static boolean updateSchedule(Context context) {
        // Without calendar read permission (0 is PERMISSION_GRANTED), nothing is touched and no
        // change is reported, so stored schedule rows remain until they expire.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") != 0) {
            return false;
        }

        List<MyElementData> calendarEvents = new ArrayList();
        long now = System.currentTimeMillis();
        String[] projection = new String[]{"title", "dtstart"};
        // Selects visible, non-recurring events whose owner account does not match the excluded
        // pattern and that start between now and now plus 604800000 ms (7 × 24 × 60 × 60 × 1000,
        // one week).
        String selection = "visible = 1  AND rrule is NULL AND ownerAccount NOT LIKE \"%@group.v.calendar.google.com%\" AND dtstart BETWEEN ? AND ?";
        String[] selectionArgs = new String[]{String.valueOf(now), String.valueOf(now + 604800000)};
        // LIMIT is appended to the sort order, so at most the five earliest events are read.
        String sortOrder = "dtstart ASC LIMIT 5";

        Cursor cursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long beginTime = cursor.getLong(cursor.getColumnIndex("dtstart"));
                DebugLog.debugLog("MyElementManager", "updateElementSchedule() title=" + title + ", begin=" + beginTime);
                if (title != null) {
                    String category = "schedule";
                    // A title carrying the bracketed marker is stored without the marker under
                    // emomemo instead of schedule.
                    if (title.contains("[エモパー]")) {
                        title = title.replace("[エモパー]", "");
                        category = "emomemo";
                    }
                    // Titles are cut to their first 100 characters, and that cut value is what
                    // later matches stored rows.
                    if (title.length() > 100) {
                        title = title.substring(0, 100);
                    }
                    calendarEvents.add(new MyElementData(title, category, beginTime));
                }
            }
            cursor.close();
        }

        // The two loops below form a set difference on word, category and time limit: stored rows
        // with no matching event are deleted, and events with no matching stored row are inserted.
        // A null cursor leaves the event list empty, so every stored schedule and emomemo row is
        // then deleted.
        List existing = MyElementRepository.getElementsByCategories(context, new String[]{"schedule", "emomemo"});
        boolean updated = false;

        boolean found;
        for (Iterator it = existing.iterator(); it.hasNext(); ) {
            MyElementData element = (MyElementData) it.next();
            Iterator inner = calendarEvents.iterator();
            found = false;
            while (inner.hasNext()) {
                MyElementData cal = (MyElementData) inner.next();
                if (element.getWord().equals(cal.getWord())
                        && element.getCategory().equals(cal.getCategory())
                        && element.getTimeLimit().equals(cal.getTimeLimit())) {
                    found = true;
                }
            }
            if (!found) {
                MyElementRepository.deleteByWordAndCategory(context, element);
                updated = true;
                DebugLog.debugLog("MyElementManager", "updateElementSchedule() delete MyElement Schedule : " + element.getWord());
            }
        }

        // Compares against the list read before the deletions. That gives the same result, because
        // any deleted row had no matching event.
        for (Iterator it = calendarEvents.iterator(); it.hasNext(); ) {
            MyElementData element = (MyElementData) it.next();
            Iterator inner = existing.iterator();
            found = false;
            while (inner.hasNext()) {
                MyElementData cal = (MyElementData) inner.next();
                if (element.getWord().equals(cal.getWord())
                        && element.getCategory().equals(cal.getCategory())
                        && element.getTimeLimit().equals(cal.getTimeLimit())) {
                    found = true;
                }
            }
            if (!found) {
                MyElementRepository.insertElementIfAbsent(context, element);
                updated = true;
                DebugLog.debugLog("MyElementManager", "updateElementSchedule() add MyElement Schedule : " + element.getWord());
            }
        }

        return updated;
    }

    private static boolean updateSeason(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String seasonNumber = prefs.getString("preference_your_fav_season", null);
        String seasonName = seasonNumber != null ? seasonNumberToName(seasonNumber) : null;

        List existing = MyElementRepository.getElementsByCategories(context, new String[]{"season"});
        String existingWord = null;
        boolean updated = false;

        if (existing.size() == 1) {
            existingWord = ((MyElementData) existing.get(0)).getWord();
        } else if (existing.size() > 1) {
            MyElementRepository.deleteByCategory(context, "season");
            updated = true;
        }

        // Same reconciliation as updateHomeCountry: replace on a new value, keep an equal one, and
        // clear when the setting is unset or unrecognised.
        if (seasonName != null) {
            if (!seasonName.equals(existingWord)) {
                MyElementRepository.deleteByCategory(context, "season");
                MyElementData newElement = new MyElementData(seasonName, "season");
                MyElementRepository.insertElementIfAbsent(context, newElement);
                updated = true;
                DebugLog.debugLog("MyElementManager", "updateElementSeason() add MyElement Season : " + seasonName);
            }
        } else if (existing.size() > 0) {
            MyElementRepository.deleteByCategory(context, "season");
            updated = true;
        }

        return updated;
    }

    public static boolean generateKeywords(Context context) {
        List elements = MyElementRepository.getAllElements(context);
        boolean updated = false;

        for (Object obj : elements) {
            MyElementData element = (MyElementData) obj;
            // Status 0 marks elements whose keywords have not been generated yet.
            if (element.getStatus() == 0) {
                List keywords = ElementKeywords.createKeywords(context, element);
                // A null list (unrecognised category) leaves the status at 0, so the element is
                // retried on every call. An empty list still marks it 1.
                if (keywords != null) {
                    if (keywords.size() > 0) {
                        for (Object kwObj : keywords) {
                            MyElementKeyword keyword = (MyElementKeyword) kwObj;
                            MyElementRepository.insertKeyword(context, keyword);
                        }
                        // Counts as an update only when at least one keyword was inserted.
                        updated = true;
                    }
                    MyElementRepository.updateElementStatus(context, element, 1);
                }
            }
        }

        return updated;
    }
}
