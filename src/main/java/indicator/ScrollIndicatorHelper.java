package indicator;

import android.util.SparseArray;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import app.util.DebugLog;

/**
 * Labels of the scroll indicator that the maker's phones show beside a window: region 0 is the
 * title or message, 1 the back key, 2 the next key, 3 and 4 the up and down symbols. Setters
 * change the pending labels of the window; apply() hands them over. The indicator itself belongs
 * to the device's system UI and is not drawn here: this stand-in keeps the applied labels for
 * each window.
 */
public class ScrollIndicatorHelper {
    private static final String TAG = "ScrollIndicatorHelper";
    private static final Map<Window, ScrollIndicatorHelper> helpers = new WeakHashMap<>();

    /** The label of one region. */
    private static final class Region {
        CharSequence text;
        String color;
        boolean enabled = true;
        boolean visible = true;

        Region copy() {
            Region r = new Region();
            r.text = this.text;
            r.color = this.color;
            r.enabled = this.enabled;
            r.visible = this.visible;
            return r;
        }
    }

    private final WeakReference<Window> window;
    private final SparseArray<Region> pending = new SparseArray<>();
    private final SparseArray<Region> applied = new SparseArray<>();

    private ScrollIndicatorHelper(Window window) {
        this.window = new WeakReference<>(window);
    }

    /** The helper of the window; the same one each time, so labels set earlier stay. */
    public static synchronized ScrollIndicatorHelper of(Window window) {
        ScrollIndicatorHelper helper = helpers.get(window);
        if (helper == null) {
            helper = new ScrollIndicatorHelper(window);
            helpers.put(window, helper);
        }
        return helper;
    }

    public static ScrollIndicatorHelper from(Window window) {
        return of(window);
    }

    public static ScrollIndicatorHelper obtain(Window window) {
        return of(window);
    }

    public static ScrollIndicatorHelper forWindow(Window window) {
        return of(window);
    }

    public static ScrollIndicatorHelper attach(Window window) {
        return of(window);
    }

    public static ScrollIndicatorHelper create(Window window) {
        return of(window);
    }

    private Region region(int index) {
        Region r = this.pending.get(index);
        if (r == null) {
            Region old = this.applied.get(index);
            r = old != null ? old.copy() : new Region();
            this.pending.put(index, r);
        }
        return r;
    }

    public void setText(int index, CharSequence text) {
        region(index).text = text;
    }

    public void setText(int index, int resId) {
        Window w = this.window.get();
        if (w != null) {
            setText(index, w.getContext().getText(resId));
        }
    }

    public void setTextResource(int index, int resId) {
        setText(index, resId);
    }

    public void setResource(int index, int resId) {
        setText(index, resId);
    }

    public void setMessage(int index, int resId) {
        setText(index, resId);
    }

    public void setLabel(int index, CharSequence text) {
        setText(index, text);
    }

    public void setLabelText(int index, CharSequence text) {
        setText(index, text);
    }

    public void setLabelRes(int index, int resId) {
        setText(index, resId);
    }

    public void setSymbol(int index, String symbol) {
        setText(index, symbol);
    }

    public void setColor(int index, String color) {
        region(index).color = color;
    }

    public void setEnabled(int index, boolean enabled) {
        region(index).enabled = enabled;
    }

    /** Whether the region is enabled, as last set. */
    public boolean isEnabled(int index) {
        Region r = this.pending.get(index);
        if (r == null) {
            r = this.applied.get(index);
        }
        return r == null || r.enabled;
    }

    public void setFlag(int index, boolean enabled) {
        setEnabled(index, enabled);
    }

    public void setVisible(int index, boolean visible) {
        region(index).visible = visible;
    }

    public void setItemVisible(int index, boolean visible) {
        setVisible(index, visible);
    }

    /** Hands the pending labels to the indicator. */
    public void apply() {
        for (int i = 0; i < this.pending.size(); i++) {
            Region r = this.pending.valueAt(i);
            this.applied.put(this.pending.keyAt(i), r);
            DebugLog.debugLog(TAG, "region " + this.pending.keyAt(i) + ": " + r.text
                    + (r.enabled ? "" : " disabled") + (r.visible ? "" : " hidden"));
        }
        this.pending.clear();
    }

    public void show() {
        apply();
    }
}
