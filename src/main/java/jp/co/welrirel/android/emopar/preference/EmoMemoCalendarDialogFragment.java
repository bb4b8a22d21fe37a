/*
 * Before showing the dialog, the host fills in the calendar list and ids through setters.
 * onCreateDialog builds the rows from them, and onCalendarChosen stores a tap and pushes it into
 * the target fragment's preference. Only the key is in the arguments; the list and ids are plain
 * fields set by the host.
 */
package jp.co.welrirel.android.emopar.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import calendar.CalendarEntry;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

/**
 * Calendar choice of the emo memo settings (EmoMemoCalendarPreference): one row per calendar,
 * the selected one (or, without a selection, the last valid one) checked. A tap stores the
 * calendar id under the preference's key, where CalendarHelper reads it, and updates the
 * preference's summary.
 */
public class EmoMemoCalendarDialogFragment extends DialogFragment {
    private List<CalendarEntry> calendars = new ArrayList<>();
    /**
     * -1 means none; onCreateDialog treats any id of 0 or below as no selection.
     */
    private int selectedId = -1;
    private int lastValidId = -1;

    public static EmoMemoCalendarDialogFragment newInstance(String key) {
        EmoMemoCalendarDialogFragment fragment = new EmoMemoCalendarDialogFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCalendars(List calendars) {
        // Copies the raw List into a typed one, so its elements must be CalendarEntry or reading
        // them later fails with a ClassCastException.
        this.calendars = new ArrayList<>(calendars);
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void setLastValidId(int lastValidId) {
        this.lastValidId = lastValidId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[calendars.size()];
        int checked = -1;
        // A positive selected id wins; otherwise the last valid id is used. With selectedId 0 and
        // lastValidId 7, the row whose id is 7 is checked.
        int currentId = selectedId > 0 ? selectedId : lastValidId;
        for (int i = 0; i < names.length; i++) {
            CalendarEntry entry = calendars.get(i);
            names[i] = entry.getDisplayName() + "(" + entry.getAccountName() + ")";
            if (entry.getId() == currentId) {
                // If no row matches, checked stays -1 and no row is checked; with duplicate ids
                // the later row wins.
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_emomemo_calendar)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    onCalendarChosen(calendars.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void onCalendarChosen(CalendarEntry entry) {
        String key = getArguments().getString("key");
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(key, entry.getId()).apply();
        // Without a PreferenceFragmentCompat target the id is still stored, but the summary is not
        // refreshed.
        if (getTargetFragment() instanceof PreferenceFragmentCompat) {
            EmoMemoCalendarPreference pref = ((PreferenceFragmentCompat) getTargetFragment()).findPreference(key);
            if (pref != null) {
                pref.setSelectedId(entry.getId());
                pref.updateSummary(entry);
            }
        }
    }
}
