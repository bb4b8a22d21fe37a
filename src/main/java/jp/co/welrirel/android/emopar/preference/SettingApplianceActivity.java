/*
 * Adds the settings fragment once and makes the action bar's home button close the screen.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.device.AppThemeKt;

/**
 * The appliance link settings: hosts SettingApplianceFragment as the whole content view.
 */
public class SettingApplianceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingApplianceFragment())
                    .commit();
        }
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this activity; it does not navigate to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
