/*
 * Abstract pager adapter for wizard pages. getFragmentOrNull fetches the fragment at a position
 * through instantiateItem, which reuses an existing fragment or creates one, and turns an
 * out-of-range index into null.
 */
package app.setup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public abstract class WizardPagerAdapter extends FragmentPagerAdapter {
    public WizardPagerAdapter(FragmentManager aFm) {
        super(aFm);
    }

    @Override
    abstract public int getCount();

    /**
     * ViewPagerにセットされているアダプタからthisにセットされた
     * フラグメントを取得します
     */
    public Fragment getFragmentOrNull ( ViewPager viewPager, int position ) {
        try {
            return  (Fragment)instantiateItem( viewPager, position );
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
