/*
 * The activity installs GenreFragment once, and the fragment only inflates the genre check boxes
 * from XML. The preference library saves each toggle under its key; there is no listener here.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.welrirel.android.emopar.R;

/**
 * The TV genres of the TV topics: one check box per genre, under the keys that
 * TvAreaHelper.isGenreEnabled reads.
 */
public class SettingTopicsTVGenre extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tv_genre_set_menu);
        // Skipped on recreation, when the fragment manager restores GenreFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new GenreFragment()).commit();
        }
    }

    public static class GenreFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.setting_topics_tv_genre);
        }
    }
}
