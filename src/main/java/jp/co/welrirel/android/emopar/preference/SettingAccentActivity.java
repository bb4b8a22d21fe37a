package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.setup.WizardPagerAdapter;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupAccentFragment;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.emopar.util.app.StepperActivity;

/**
 * The accent step that StartupYourNameFragment opens: the stepper holds one page,
 * StartupAccentFragment, with the intent's extras ("key_start") as its arguments. Completing the
 * step returns RESULT_OK, which lets the name page go on.
 */
public class SettingAccentActivity extends StepperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity_with_stepper);
        MobileStepper stepper = findViewById(R.id.feed_stepper);
        ViewPager pagerView = findViewById(R.id.feed_view_pager);
        setupStepper(stepper, new WizardPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Fragment getItem(int position) {
                // The stepper asks for step -1 before its first step; getFragmentOrNull takes an
                // IndexOutOfBoundsException as no page.
                if (position != 0) {
                    throw new IndexOutOfBoundsException("page " + position);
                }
                Fragment fragment = new StartupAccentFragment();
                fragment.setArguments(getIntent().getExtras());
                return fragment;
            }
        }, pagerView);
    }

    @Override
    public void onStepComplete() {
        setResult(RESULT_OK);
        finish();
    }
}
