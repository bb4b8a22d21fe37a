/*
 * Opens a TormeVanFragment in its own screen and closes when the action bar's home button is
 * pressed.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.device.AppThemeKt;
import jp.co.welrirel.android.emopar.R;
import onboarding.TormeVanFragment;

/**
 * Shows TormeVanFragment in the same layout as the Kikipa screen, with KeyFromSetting set to
 * true in its arguments.
 */
public class StartupTormeVanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_try_kikipa);
        Context context = getApplicationContext();
        AppThemeKt.applyActionBarIcon(context, getSupportActionBar());
        TormeVanFragment tormeVanFragment = new TormeVanFragment();

        // The fragment is added only on first creation. After recreation the restored one stays,
        // and the instance built above is never attached.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.resumeFrame, tormeVanFragment);
            ft.commit();
        }
        // The arguments are set after commit, which is asynchronous, so the fragment is not yet
        // attached when they are set.
        Bundle bundle = new Bundle();
        bundle.putBoolean("KeyFromSetting", true);
        tormeVanFragment.setArguments(bundle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
