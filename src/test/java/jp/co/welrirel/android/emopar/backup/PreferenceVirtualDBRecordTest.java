/*
 * Round-trips the default SharedPreferences through PreferenceVirtualDBRecord. Six keys are
 * written, the records are taken, the preferences are cleared, and every record is restored. The
 * test then checks which values came back, which key stays absent, and that proactive talk returns
 * switched off.
 */
package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings' part of a backup: what is kept, and how it comes back on restore. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceVirtualDBRecordTest {
    /**
     * The Robolectric application, used for both the preferences and the records.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeBackButTheExcludedKeysAndProactiveTalkWithoutLinkToken() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("preference_emopar_enable", true).putString("preference_your_nickname", "Taro")
                .putInt("preference_app_version", 3).putBoolean("preference_pending_restore", true)
                .putBoolean("preference_appliance_linked", true)
                .putBoolean("preference_proactive_interaction", true).commit();

        // The records are taken while all six keys are present. Clearing afterwards does not
        // change what the list holds.
        List<PreferenceVirtualDBRecord> records = PreferenceVirtualDBRecord.getRecords(context);
        // Six keys were written but only four records are expected, and getRecordCount must report
        // the same number as the list's size.
        assertEquals(4, records.size());
        assertEquals(4, PreferenceVirtualDBRecord.getRecordCount(context));
        // Clearing first means every value read below can only have come from restoreToDB.
        prefs.edit().clear().commit();
        for (Restorable record : records) {
            record.restoreToDB(context);
        }

        // A String, an int and a boolean each come back with their own type and value.
        assertEquals("Taro", prefs.getString("preference_your_nickname", null));
        assertEquals(3, prefs.getInt("preference_app_version", 0));
        assertEquals(true, prefs.getBoolean("preference_emopar_enable", false));
        // The appliance link flag is not written back at all, not even as false.
        assertFalse(prefs.contains("preference_appliance_linked"));
        // Without a link token the proactive talk is restored switched off.
        assertFalse(prefs.getBoolean("preference_proactive_interaction", true));
    }
}
