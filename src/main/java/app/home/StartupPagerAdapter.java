/*
 * Supplies the startup wizard's pages as a fixed ordered list of fragment classes. getCount
 * reports how many there are, and getItem builds a fresh instance of the class at that position by
 * reflection, returning null if instantiation fails.
 */
package app.home;

import app.setup.WizardPagerAdapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.preference.StartupHomeFragment;
import jp.co.welrirel.android.emopar.startup.StartupFirstFragment;
import jp.co.welrirel.android.emopar.startup.StartupLastFragment;
import jp.co.welrirel.android.emopar.startup.StartupSecondFragment;
import jp.co.welrirel.android.emopar.startup.StartupYourNameFragment;

public class StartupPagerAdapter extends WizardPagerAdapter {

    /**
     * Page order is insertion order; the constructor registers six classes.
     */
    private final List mFragmentClasses = new ArrayList();

    public StartupPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        mFragmentClasses.add(StartupFirstFragment.class);
        mFragmentClasses.add(StartupSecondFragment.class);
        mFragmentClasses.add(StartupYourNameFragment.class);
        mFragmentClasses.add(ProfileSetupFragment.class);
        mFragmentClasses.add(StartupHomeFragment.class);
        mFragmentClasses.add(StartupLastFragment.class);
    }

    @Override
    public int getCount() {
        return mFragmentClasses.size();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Needs an accessible no-argument constructor on each class and creates a new fragment
            // on every call.
            return (Fragment) ((Class) mFragmentClasses.get(position)).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }
}
