package app.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Implementation of {@link PagerAdapter} that works with Fragments.
 * Pages that are no longer needed are detached from the FragmentManager
 * instead of being removed, and are attached again when they are shown.
 * 
 * <p>The host ViewPager must have a valid ID set.</p>
 * 
 * <p>Subclasses implement {@link #createItem(int)} and may override
 * {@link #itemIdOf(int)}.</p>
 */
public abstract class TabPagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction = null;
	private Fragment currentFragment = null;

	public TabPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Return a unique identifier for the item at the given position.
	 * 
	 * <p>
	 * The default implementation returns the given position. Subclasses should override this method if the positions of
	 * items can change.
	 * </p>
	 * 
	 * @param position
	 *            Position within this adapter
	 * @return Unique identifier for the item at position
	 */
	public long itemIdOf(int position) {
		// Ids equal positions here, so if items move, a saved tag finds the fragment that used to
		// sit at that position.
		return position;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment createItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException(
					"ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// One transaction collects every attach, add and detach of an update pass; finishUpdate
		// commits it and clears it.
		if (transaction == null) transaction = fragmentManager.beginTransaction();

		final long itemId = itemIdOf(position);

		// Do we already have this fragment?
		String name = switcherTag(container.getId(), itemId);
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if (fragment != null)
			transaction.attach(fragment);
		else {
			fragment = createItem(position);
			transaction.add(container.getId(), fragment, switcherTag(container.getId(), itemId));
		}
		// New or reattached pages start hidden from the menu and the user; setPrimaryItem turns on
		// only the current one.
		if (fragment != currentFragment) {
			fragment.setMenuVisibility(false);
			FragmentCompat.setUserVisible(fragment, false);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object o) {
		if (transaction == null) transaction = fragmentManager.beginTransaction();
		transaction.detach((Fragment) o);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object o) {
		Fragment fragment = (Fragment) o;
		if (fragment != currentFragment) {
			if (currentFragment != null) {
				currentFragment.setMenuVisibility(false);
				FragmentCompat.setUserVisible(currentFragment, false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				FragmentCompat.setUserVisible(fragment, true);
			}
			currentFragment = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// This still commits after the host state was saved. Running the pending work now
			// gives pages their views before isViewFromObject compares them.
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, and restoreState ignores what it gets.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	private static String switcherTag(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

}
