package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.consent.ConsentPreferenceManager;
import app.device.AppThemeKt;
import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;

/**
 * The terms of use, opened from the policy notice dialog (PolicyNoticeDialogFragment): the text
 * and an agree button that records the policy agreement and every consent still outstanding.
 */
public class SettingAcceptablePolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptable_policy);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
        findViewById(R.id.policy_agree_button).setOnClickListener(view -> {
            new PreferenceStore(getApplicationContext()).agreeToPolicy();
            ConsentPreferenceManager.getInstance(getApplicationContext()).agreeAll();
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
