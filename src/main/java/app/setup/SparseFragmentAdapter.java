/*
 * Pager adapter that serves caller-supplied fragments from a SparseArray looked up by page
 * position. A null array means zero pages. Keys must run 0 to size-1, or missing positions return
 * null.
 */
package app.setup;

import android.util.SparseArray;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SparseFragmentAdapter extends FragmentPagerAdapter {

    private SparseArray fragments;

    public SparseFragmentAdapter(FragmentManager fm, SparseArray fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments == null) { return null; }
        return (Fragment)fragments.get(position);
    }

    @Override
    public int getCount() {
        if (fragments == null) { return 0; }
        return fragments.size();
    }

}
