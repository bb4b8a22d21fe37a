/*
 * Health-support setup wizard: a NonTouchViewPager holds the StartupPagerAdapter pages, and a
 * MobileStepper moves between them, asking the current page to validate each step. The window
 * title follows the type of the selected page, and the page index is saved and restored across
 * recreation. When the stepper completes, three HealthSupportSettings flags are set to true. Then
 * either the main settings screen or the health-support settings screen opens, depending on
 * EXTRA_WITHOUT_INITIATION, and this activity finishes with RESULT_OK.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.device.AppThemeKt;
import app.device.HealthSupportSettings;

import app.setup.WizardControls;
import app.setup.WizardHost;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.preference.SettingHealthSupportActivity;
import jp.co.welrirel.android.emopar.util.NonTouchViewPager;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;

import onboarding.BodyInfoFragment;
import onboarding.HealthSupportFragment;
import onboarding.PlaceholderFragment;
import onboarding.StartupPagerAdapter;
import onboarding.SupportInfoFragment;

public class StartupHealthSupportGuidanceActivity extends AppCompatActivity implements
        MobileStepper.StepValidator, WizardHost, ViewPager.OnPageChangeListener {
    private StartupPagerAdapter pagerAdapter;
    private NonTouchViewPager viewPager;
    private MobileStepper stepper;
    private int currentPage = 0;

    /**
     * All three flags are written before the next screen starts, so that screen already sees them.
     * withoutInitiation true opens EmoparSettingActivity; false opens
     * SettingHealthSupportActivity.
     */
    private void finishWithSettings(boolean withoutInitiation) {
        HealthSupportSettings.setHealthSupportEnabled(StartupHealthSupportGuidanceActivity.this, true);
        HealthSupportSettings.setSkipInitialization(StartupHealthSupportGuidanceActivity.this, true);
        HealthSupportSettings.setHealthSupportUsed(StartupHealthSupportGuidanceActivity.this, true);
        final Intent intent = new Intent();
        intent.setClass(StartupHealthSupportGuidanceActivity.this,
                (withoutInitiation ? EmoparSettingActivity.class : SettingHealthSupportActivity.class));
        // If the target already runs in this task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A page of any other type leaves the title as it was.
     */
    private void updateTitle(Fragment fragment) {
        if (fragment instanceof HealthSupportFragment) {
            setTitle(R.string.health_support);
        } else if (fragment instanceof BodyInfoFragment) {
            setTitle(R.string.health_support_first_setup_title);
        } else if (fragment instanceof SupportInfoFragment) {
            setTitle(R.string.health_support_contents_description_title);
        } else if (fragment instanceof PlaceholderFragment) {
            setTitle(R.string.application_name);
        }
    }

    @Override
    public boolean validate(boolean forward) {
        // Only pages that implement StepValidator can block a step; any other page, or none, lets
        // the stepper move in either direction.
        final Fragment fragment = pagerAdapter.createPage(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof MobileStepper.StepValidator) {
            return ((MobileStepper.StepValidator) fragment).validate(forward);
        }
        return true;
    }

    @Override
    public WizardControls getControls() {
        return stepper;
    }

    @Override
    public void onBackPressed() {
        // The stepper handles back first; only when it returns false does back leave the activity.
        if (!stepper.onBackRequested(false)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentPage starts from the saved state or 0 and then follows onPageSelected.
        // onWindowFocusChanged passes it to the stepper.
        if (savedInstanceState != null && savedInstanceState.containsKey("page")) {
            currentPage = savedInstanceState.getInt("page");
        }
        setContentView(R.layout.startup_health_support_guidance_activity);
        Context context = this.getApplicationContext();
        AppThemeKt.applyActionBarIcon(context, getSupportActionBar());

        viewPager = (NonTouchViewPager) findViewById(R.id.health_support_view_pager);
        // An absent extra counts as false, which also decides the finish target in
        // finishWithSettings.
        final boolean withoutInitiation =
                getIntent().getBooleanExtra("EXTRA_WITHOUT_INITIATION", false);
        pagerAdapter = new StartupPagerAdapter(this, getSupportFragmentManager(),
                withoutInitiation);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        stepper = (MobileStepper) findViewById(R.id.health_support_mobile_stepper);
        stepper.setViewPager(viewPager);
        // The lambda keeps the value read from the launching intent.
        stepper.setOnStepCompleteListener(() -> finishWithSettings(withoutInitiation));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.health_support_status_bar_color));
    }

    /**
     * @return 戻る動作の処理
     * ActionBarに表示されているホームボタン(戻る)が押された場合
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Keeps currentPage in step with the pager, so the next focus change reports the right
        // step.
        updateTitle(pagerAdapter.createPage(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        stepper.focusInCurrent();
        // Retitles from the pager's current item, so the title matches the page shown after
        // returning to this screen.
        updateTitle(pagerAdapter.createPage(viewPager.getCurrentItem()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "page" and read back in onCreate into currentPage.
        outState.putInt("page", viewPager.getCurrentItem());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change passes the page count and currentPage, so the stepper's indicator
        // matches the visible page.
        stepper.updateStepCount(this.pagerAdapter.getCount(), currentPage);
    }
}
