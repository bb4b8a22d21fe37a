package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.ProfileSettingFragment;

/**
 * The profile settings screen (birthday and sex): ProfileSettingFragment, whose button saves the
 * profile and closes the screen. BirthdayBubble opens it with the extra "request" = "birthday".
 */
public class SettingProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ProfileSettingFragment())
                    .commit();
        }
    }
}
