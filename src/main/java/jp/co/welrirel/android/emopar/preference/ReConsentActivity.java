package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.settings.PermissionFragment;
import app.setup.WizardPagerAdapter;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.emopar.util.app.StepperActivity;

/**
 * Asks a user whose consents are outstanding to agree again: the stepper holds the one reconsent
 * step, PermissionFragment. Once the step completes, the launcher routes the user on.
 */
public class ReConsentActivity extends StepperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reconsent_activity);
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
                return new PermissionFragment();
            }
        }, pagerView);
    }

    @Override
    public void onStepComplete() {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
