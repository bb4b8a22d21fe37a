/*
 * Shows a fixed list of voice text preferences loaded from XML, with the action bar's home item
 * finishing the activity.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.device.AppThemeKt;

import jp.co.welrirel.android.emopar.R;

public class SettingAttentionVoicetext extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //　Fragment表示
        setContentView(R.layout.activity_setting_attention_voicetext);
        // The platform fragment manager is used because VoicetextFragment extends the framework's
        // android.preference.PreferenceFragment, not an androidx fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new VoicetextFragment()).commit();
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class VoicetextFragment
        extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_attention_voicetext);
        }
    }
}
