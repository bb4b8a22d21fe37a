package onboarding;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.setup.WizardPagerAdapter;

/**
 * Pages of the health support setup wizard (StartupHealthSupportGuidanceActivity): what health
 * support is, the body data (left out when the wizard runs without the initial setup) and what it
 * offers. createPage returns the page shown at a position, made once, so that the wizard's
 * validation reaches the page the user filled in; a position past the last page gets a blank page.
 */
public class StartupPagerAdapter extends WizardPagerAdapter {
    private final boolean withoutInitiation;
    private final Fragment[] pages;

    public StartupPagerAdapter(Context context, FragmentManager fm, boolean withoutInitiation) {
        super(fm);
        this.withoutInitiation = withoutInitiation;
        this.pages = new Fragment[getCount()];
    }

    @Override
    public int getCount() {
        return withoutInitiation ? 2 : 3;
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(position);
    }

    public Fragment createPage(int position) {
        if (position < 0 || position >= pages.length) {
            return new PlaceholderFragment();
        }
        if (pages[position] == null) {
            if (position == 0) {
                pages[position] = new HealthSupportFragment();
            } else if (position == 1 && !withoutInitiation) {
                pages[position] = new BodyInfoFragment();
            } else {
                pages[position] = new SupportInfoFragment();
            }
        }
        return pages[position];
    }
}
