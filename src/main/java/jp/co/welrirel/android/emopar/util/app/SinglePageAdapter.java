package jp.co.welrirel.android.emopar.util.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.function.Supplier;

import app.setup.WizardPagerAdapter;

/**
 * The pager of a one-step wizard (ReConsentActivity, SettingAccentActivity). The stepper asks for
 * step -1 before its first step; getFragmentOrNull takes an IndexOutOfBoundsException as no page.
 */
public class SinglePageAdapter extends WizardPagerAdapter {
    private final Supplier<Fragment> page;

    public SinglePageAdapter(FragmentManager fragmentManager, Supplier<Fragment> page) {
        super(fragmentManager);
        this.page = page;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("page " + position);
        }
        return page.get();
    }
}
