/*
 * Keeps one process-wide WallpaperManager wrapper that reads wallpaper colors on demand and passes
 * color changes on to listeners. Each DynamicUiListener is paired in a map with the platform
 * callback that wraps it, so it can be unregistered later. Colors become WidgetFlags, or null when
 * the platform reports none.
 */
package jp.co.welrirel.android.emopar.homewidget.wallpaper.dynamicui;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import app.wallpaper.WidgetFlags;

/**
 * The wallpaper's colors through WallpaperManager: the current state of a wallpaper (which: 1 the
 * home screen's, 2 the lock screen's) and its changes.
 */
public class DynamicUiHost {

    public interface DynamicUiListener {
        void onStateChanged(WidgetFlags flag, int control);
    }

    private static DynamicUiHost instance;

    private final WallpaperManager wallpaperManager;

    /**
     * Keys are the caller's listeners and values are the platform callbacks made for them; the
     * platform sees only the values.
     */
    private final Map<DynamicUiListener, WallpaperManager.OnColorsChangedListener> callbacks = new HashMap<>();

    public static synchronized DynamicUiHost getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to whichever
            // activity asked first.
            instance = new DynamicUiHost(context.getApplicationContext());
        }
        return instance;
    }

    private DynamicUiHost(Context context) {
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    /** Null when the wallpaper's colors are not known. */
    public WidgetFlags getState(int which) {
        WallpaperColors colors = wallpaperManager.getWallpaperColors(which);
        return colors != null ? new WidgetFlags(colors) : null;
    }

    public synchronized void addListener(final DynamicUiListener listener) {
        // Removing first means that adding the same listener twice replaces its callback instead
        // of registering two.
        removeListener(listener);
        WallpaperManager.OnColorsChangedListener callback =
                (colors, which) -> listener.onStateChanged(colors != null ? new WidgetFlags(colors) : null, which);
        callbacks.put(listener, callback);
        wallpaperManager.addOnColorsChangedListener(
                callback,
                new Handler(Looper.getMainLooper()));
    }

    public synchronized void removeListener(DynamicUiListener listener) {
        WallpaperManager.OnColorsChangedListener callback = callbacks.remove(listener);
        if (callback != null) {
            wallpaperManager.removeOnColorsChangedListener(callback);
        }
    }
}
