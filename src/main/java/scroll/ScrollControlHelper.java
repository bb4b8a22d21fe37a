package scroll;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scroll control of the maker's keypad phones (the NFP edition): a view that is enabled here
 * scrolls with the phone's scroll keys in the given direction.
 * The key handling belongs to the device's system UI and is not done here: like
 * indicator.ScrollIndicatorHelper, this stand-in keeps what was set for each view.
 */
public class ScrollControlHelper {
    private static final ScrollControlHelper instance = new ScrollControlHelper();

    private final Map<View, Boolean> enabled = new WeakHashMap<>();
    private final Map<View, Integer> directions = new WeakHashMap<>();

    public static ScrollControlHelper getInstance() {
        return instance;
    }

    public synchronized void setEnabled(View view, boolean enable) {
        enabled.put(view, enable);
    }

    public synchronized void setDirection(View view, int direction) {
        directions.put(view, direction);
    }
}
