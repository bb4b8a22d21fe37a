package jp.co.welrirel.android.emopar.homewidget.wallpaper.dynamicui;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

    public static synchronized DynamicUiHost getInstance(Context context) {
        if (instance == null) {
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

    public void addListener(final DynamicUiListener listener) {
        wallpaperManager.addOnColorsChangedListener(
                (colors, which) -> listener.onStateChanged(colors != null ? new WidgetFlags(colors) : null, which),
                new Handler(Looper.getMainLooper()));
    }
}
