/*
 * Runs the last startup page, which shows the location permission step fragment with a
 * MobileStepper as its wizard controls. When the stepper reports its step complete, the page opens
 * EmoparSettingActivity and closes itself. The lifecycle callbacks pass focus to the fragment: it
 * enters on post-resume, exits on pause, and its Next button is refreshed after creation. On NFP
 * editions the stepper is attached to the window but hidden, and key-up events always go to the
 * stepper first.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.AppThemeKt;
import app.home.LocationPermissionFragment;
import app.setup.WizardControls;
import app.setup.WizardHost;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class StartupLastActivity extends AppCompatActivity implements WizardHost {
    /**
     * Assigned in onCreate and handed out through getControls, so it is null until onCreate
     * reaches that line.
     */
    private MobileStepper stepper;
    private LocationPermissionFragment startupFragment;

    private void finishAfterSettings() {
        // The settings activity is started before finish() so that this page leaves the back stack
        // and Back does not return to it.
        launchSettings();
        finish();
    }

    private void launchSettings() {
        Intent intent = new Intent();
        intent.setClass(this, EmoparSettingActivity.class);
        intent.putExtra("from", "StartupLastActivity");
        // With CLEAR_TOP, an EmoparSettingActivity already in the task is brought forward and the
        // activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public WizardControls getControls() {
        return stepper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_last);

        var decorView = getWindow().getDecorView();
        // OR-ing keeps the flags already set and lets the content lay out behind the status bar.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The fragment is only added on a fresh start. After recreation the fragment manager
        // restores it and startupFragment is looked up from it.
        if (savedInstanceState == null) {
            startupFragment = new LocationPermissionFragment();

            var fragmentManager = getSupportFragmentManager();

            var fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frame, startupFragment);
            fragmentTransaction.commit();
        } else {
            // This returns null if nothing sits in R.id.frame, which is why the later callbacks
            // null-check the fragment.
            startupFragment = (LocationPermissionFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        }
        stepper = findViewById(R.id.step_indicator);

        var self = this;
        // The stepper's completion callback is the only path to the settings screen.
        stepper.setOnStepCompleteListener(self::finishAfterSettings);

        if (EditionUtility.isNfpEdition(this)) {
            stepper.attachWindow(getWindow());
            stepper.setVisibility(View.GONE);
        }

        // ボタン表示などの設定をする
        stepper.setTextBack("");
        // An empty Back label with a resource Next label leaves only Next as a labelled action on
        // this final page.
        stepper.setTextNext(getString(R.string.next));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The theme mode is re-applied from the default shared preferences after the page is gone,
        // using the application context because the activity is being torn down.
        AppThemeKt.applyThemeMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The stepper's own result is ignored, and the default key handling still decides the
        // return value.
        stepper.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // No pager hands the stepper's focus to the location step here, so this page does it, as
        // StepperActivity does: the step sets Next and watches the location mode while in front.
        if (startupFragment != null) {
            startupFragment.onFocusEnter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (startupFragment != null) {
            // This pairs with onFocusEnter in onPostResume, so the fragment watches the location
            // mode only while this page is in front.
            startupFragment.onFocusExit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The update runs whenever the location step fragment is present.
        if (startupFragment != null) {
            startupFragment.updateNextButton();
        }
    }
}
