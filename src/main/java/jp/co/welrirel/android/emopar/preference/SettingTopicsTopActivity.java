package jp.co.welrirel.android.emopar.preference;

import app.consent.ConsentPreferenceManager;

import jp.co.welrirel.android.emopar.R;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

/**
 * The top of the topics settings: one entry per topics group that the consent manager holds,
 * titled by the group's string, each opening SettingTopicsActivity for that group. A "KEY_JUMP"
 * extra names the group (its string id) to open at once.
 */
public class SettingTopicsTopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_topics);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TopicGroupsFragment()).commit();
            int jump = getIntent().getIntExtra("KEY_JUMP", -1);
            if (jump > 0) {
                startActivity(new Intent(this, SettingTopicsActivity.class).putExtra("title", jump));
            }
        }
    }

    public static class TopicGroupsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            for (Object group : ConsentPreferenceManager.getInstance(requireContext()).getGroupIds()) {
                int groupId = (Integer) group;
                Preference preference = new Preference(requireContext());
                preference.setTitle(groupId);
                preference.setIntent(new Intent(requireContext(), SettingTopicsActivity.class).putExtra("title", groupId));
                screen.addPreference(preference);
            }
            setPreferenceScreen(screen);
        }
    }
}
