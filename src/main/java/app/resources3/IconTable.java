/*
 * Maps four string keys to drawable resource ids in a map built once when the class loads.
 */
package app.resources3;

import java.util.Map;

import app.collections.MapUtils;
import app.tuples.PairFactory;

import jp.co.welrirel.android.emopar.R;

public abstract class IconTable {
    private static final Map icons = MapUtils.ofPairs(PairFactory.create("2349", R.drawable.ic_a_c), PairFactory.create("9", R.drawable.ic_d_c_bk), PairFactory.create("2354", R.drawable.ic_c_c), PairFactory.create("1", R.drawable.ic_mic));

    /**
     * Returns the shared static map itself on every call.
     */
    public static final Map getIcons() {
        return icons;
    }
}
