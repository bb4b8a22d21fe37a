/*
 * The activity only installs AreaFragment. The fragment shows the area list from XML, selects the
 * stored ranking area and writes each new choice through TvAreaHelper.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.db.SharedDataStore;
import app.db.TvAreaHelper;

import jp.co.welrirel.android.emopar.R;

/**
 * The TV area of the TV topics (SettingTopicsActivity's area menu): "auto" follows the home's
 * prefecture; another choice is stored as the ranking area that TvAreaHelper reads.
 */
public class SettingTopicsTVArea extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tv_area_set_menu);
        // Skipped on recreation, when the fragment manager restores AreaFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AreaFragment()).commit();
        }
    }

    public static class AreaFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.setting_topics_tv_area);
            ListPreference area = findPreference("preference_tv_area");
            // The value from SharedDataStore overrides whatever the ListPreference itself
            // persisted, and is "auto" when nothing is stored.
            area.setValue(SharedDataStore.getString(requireContext(), "default_tv_area_rankingarea", "auto"));
            area.setOnPreferenceChangeListener((pref, value) -> {
                // Returning true lets the ListPreference accept and keep the value too; the cast
                // holds because a ListPreference's value is a String.
                TvAreaHelper.setDefaultRankingArea(requireContext(), (String) value);
                return true;
            });
        }
    }
}
