/*
 * Shows one of two info fragments in the content area: SupportInfoFragment, with its own title,
 * when the extra EXTRA_KEY_SINGLE_WINDOW is 2, and BodyInfoFragment otherwise. The support
 * fragment's action just closes the screen. The body info fragment's step navigation turns health
 * support on and returns to SettingHealthSupportActivity.
 */
package jp.co.welrirel.android.emopar.preference;

import app.device.AppThemeKt;
import app.device.HealthSupportSettings;
import onboarding.BodyInfoFragment;
import onboarding.SupportInfoFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class SettingHealthSupportDescriptionActivity extends AppCompatActivity implements BodyInfoFragment.StepNavigator,
        SupportInfoFragment.OnActionListener {
    @Override
    public void onAction() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mExtras = this.getIntent().getExtras();
        Class<?> mFragmentClassName = null;
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
        // EXTRA_KEY_SINGLE_WINDOW が 2 の場合はサポート画面を表示する
        if (mExtras != null && mExtras.containsKey("EXTRA_KEY_SINGLE_WINDOW") &&
                mExtras.getInt("EXTRA_KEY_SINGLE_WINDOW") == 2) {
            setTitle(2131888040);
            mFragmentClassName = SupportInfoFragment.class;
        } else {
            mFragmentClassName = BodyInfoFragment.class;
        }
        try {
            // Reflection calls the fragment's no-arg constructor; if that fails, the stack trace
            // is printed and the screen closes.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) mFragmentClassName.newInstance()).commit();
        } catch (InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            finish();
        }

        // ステータスバーの色設定
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099775));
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

    @Override
    public void navigateToStep(int step) {
        // Whatever step is passed, health support is turned on before going back.
        HealthSupportSettings.setHealthSupportEnabled(this, true);
        Intent intent = new Intent(this, SettingHealthSupportActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP returns to an existing SettingHealthSupportActivity and closes everything
        // above it.
        startActivity(intent);
        finish();
    }
}
