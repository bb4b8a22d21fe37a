package app.pager;

import android.app.Fragment;

/** Helper that sets the user visible hint of a fragment. */
public abstract class FragmentCompat {
	/**
	 * Strategy interface; setUserVisible below always delegates to the single instance chosen in
	 * the static block.
	 */
	interface Impl {
		public void setUserVisible(Fragment f, boolean userVisible);
	}
	
	static class FragmentCompatImpl extends ApiBase {
		@Override
		public void setUserVisible(Fragment f, boolean userVisible) {
			f.setUserVisibleHint(userVisible);
		}
	}
	
	static abstract class ApiRoot implements Impl {
	}
	static abstract class ApiMid extends ApiRoot {
	}
	
	static abstract class ApiBase extends ApiMid {
	}

	static final Impl impl;
	static {
		// Chosen once at class load; every call ends in Fragment.setUserVisibleHint.
		impl = new FragmentCompatImpl();
	}

	/**
	 * Sets whether the given fragment is visible to the user.
	 */
	public static void setUserVisible(Fragment f, boolean userVisible) {
		impl.setUserVisible(f, userVisible);
	}
}
