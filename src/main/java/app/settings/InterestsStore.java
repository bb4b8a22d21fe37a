/*
 * Reads and writes four default interest slots, numbered 0 to 3, through InterestsManager. The
 * constructor first moves values still held under the older preference keys into it, so later
 * reads see them.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.db.InterestsManager;
import app.util.DebugLog;

public class InterestsStore {
    private final Context context;

    public InterestsStore(Context context) {
        this.context = context;
        migrateLegacy(context);
    }

    /**
     * If any of the four old keys holds a value, copies all four across, with an empty string for
     * missing ones, and removes the old keys in one applied edit; later calls then find nothing
     * and write nothing.
     */
    public static void migrateLegacy(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= 4) {
                break;
            } else if (pref.getString(InterestsManager.PREF_KEYS[i], null) != null) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (found) {
            DebugLog.debugLog("InterestsPreference", "updateSharedDataDBFromInterestsPreference() update");
            SharedPreferences.Editor e = pref.edit();
            for (int slot = 0; slot < 4; slot++) {
                String val = pref.getString(InterestsManager.PREF_KEYS[slot], null);
                if (val == null) {
                    val = "";
                }
                InterestsManager.setDefaultInterest(context, slot, val);
                e.remove(InterestsManager.PREF_KEYS[slot]);
            }
            e.apply();
        }
    }

    public List getInterests() {
        List interests = new ArrayList();
        for (int i = 0; i < 4; i++) {
            interests.add(InterestsManager.getDefaultInterest(this.context, i));
        }
        return interests;
    }

    /**
     * Out-of-range indexes give null instead of reaching InterestsManager.
     */
    public String getInterest(int idx) {
        if (idx < 0 || idx > 3) {
            return null;
        }
        return InterestsManager.getDefaultInterest(this.context, idx);
    }

    public void setInterest(int idx, String name) {
        // Skips the write when the slot already holds this name; name must be non-null because
        // equals is called on it.
        if (idx >= 0 && idx <= 3 && !name.equals(getInterest(idx))) {
            InterestsManager.setDefaultInterest(this.context, idx, name);
        }
    }
}
