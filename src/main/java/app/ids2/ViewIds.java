/*
 * Exposes the generated main layout id as a constant, set once in a static initializer.
 */
package app.ids2;

import jp.co.welrirel.android.emopar.R;

public abstract class ViewIds {

    public static final int mainViewId;

    static {
        mainViewId = R.id.main_layout;
    }
}
