package app.deck.ui;

import jp.co.welrirel.android.emopar.R;

/**
 * Constant holder only; being abstract, it is never instantiated itself.
 */
public abstract class ResourceIds {
    /**
     * Resource id of the base view group
     */
    public static final int viewId = R.id.baseViewgroup;

}
