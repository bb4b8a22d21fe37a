/*
 * A dialog preference that holds the device calendars the user may pick from and the id of the
 * selected one. The list is loaded when the preference is constructed and again whenever
 * loadCalendars is called. Each load clears the list, sets selectedId from CalendarHelper or to
 * -1, and shows the matching calendar in the summary. lastValidId remembers the most recent
 * positive selection across loads.
 */
package jp.co.welrirel.android.emopar.preference;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;

import calendar.CalendarEntry;
import app.memo.CalendarHelper;

import java.util.ArrayList;
import java.util.List;

public class EmoMemoCalendarPreference extends DialogPreference {
    /**
     * Holds -1 when calendar access is not granted or no calendar list was returned.
     */
    private int selectedId;

    /**
     * Raw list of CalendarEntry items, cleared and refilled by each loadCalendars call.
     */
    private final List calendars = new ArrayList();

    /**
     * Stays 0 until a load yields a positive selectedId.
     */
    private int lastValidId;

    public EmoMemoCalendarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmoMemoCalendarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        loadCalendars();
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Returns the field itself, so callers see the contents of later reloads.
     */
    public List getCalendars() {
        return calendars;
    }

    public int getLastValidId() {
        return lastValidId;
    }

    public void loadCalendars() {
        calendars.clear();

        // 権限がない場合空にする
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            selectedId = -1;
        } else {

            // カレンダ一覧を読み込む
            final List calendarList = CalendarHelper.getCalendars(getContext());
            if (calendarList != null) {
                calendars.addAll(calendarList);
                selectedId = CalendarHelper.getSelectedCalendarId(getContext());
                // When the first call gives an empty list, getCalendars is called a second time
                // and its result is appended.
                if (calendars.isEmpty()) {
                    final List filteredCalendarList = CalendarHelper.getCalendars(getContext());
                    calendars.addAll(filteredCalendarList);
                }
            } else {
                selectedId = -1;
            }
        }
        // Example: a load giving 5 sets lastValidId to 5, and a later load giving -1 keeps it at
        // 5.
        if (selectedId > 0) {
            lastValidId = selectedId;
        }
        // If no entry has the selected id, the summary keeps its previous text.
        for (final CalendarEntry e : (List<CalendarEntry>) calendars) {
            if (e.getId() != selectedId) continue;
            updateSummary(e);
            break;
        }
    }

    /**
     * Only changes the field. The summary and lastValidId are not updated here.
     */
    protected void setSelectedId(final int id) {
        selectedId = id;
    }

    protected void updateSummary(final CalendarEntry entry) {
        String name = entry.getDisplayName();
        // Example: display name "Home" with account "Home" gives the summary "予定(Home)", while
        // "Work" with account "Home" gives "Work(Home)".
        if(name.equals(entry.getAccountName())) {
            name = "予定";
        }

        setSummary(name + "(" + entry.getAccountName() + ")");

    }

    @Override
    public String getKey() {
        return super.getKey();
    }
}
