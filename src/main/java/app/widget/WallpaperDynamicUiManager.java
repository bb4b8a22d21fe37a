/*
 * Keeps a process-wide copy of widget flags and their two values, read from DynamicUiHost and
 * WidgetSettingsProvider. The copy is refreshed when the host reports a state change whose control
 * has bit 0 set, and then every registered UiListener is called. The constructor registers with
 * the host and loads state 1 at once, so the getters hold values before the first callback.
 */
package app.widget;

import android.content.Context;
import android.util.Pair;

import app.wallpaper.WidgetFlags;
import app.wallpaper.WidgetSettingsProvider;
import jp.co.welrirel.android.emopar.homewidget.wallpaper.dynamicui.DynamicUiHost;

import java.util.ArrayList;

/**
 * Monitors current widget settings and notifies listeners of changes.
 */
public class WallpaperDynamicUiManager implements DynamicUiHost.DynamicUiListener {

    public static interface UiListener {
        public void onUiChanged(final WallpaperDynamicUiManager manager);
    }

    private static final Object lock = new Object();

    private static WallpaperDynamicUiManager instance;

    private final DynamicUiHost wallpaperController;
    private final ArrayList<UiListener> listeners;
    private final WidgetSettingsProvider settingsProvider;

    private boolean primaryFlagEnabled;
    private boolean secondaryFlagEnabled;
    private int primaryValue;
    private int secondaryValue;

    private UiListener[] listenerSnapshot;

    public static WallpaperDynamicUiManager getInstance(final Context context) {
        synchronized (lock) {
            if (instance == null) {
                // Only the application context is passed on, since the instance lives as long as
                // the static field.
                instance = new WallpaperDynamicUiManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private WallpaperDynamicUiManager(final Context context) {
        listeners = new ArrayList<UiListener>();
        wallpaperController = DynamicUiHost.getInstance(context);
        wallpaperController.addListener(this);
        settingsProvider = WidgetSettingsProvider.getInstance(context);
        applyState(wallpaperController.getState(1));
    }

    private void notifyListeners() {
        UiListener[] snapshot = listenerSnapshot;
        // The cached array is reused while its length matches the list size. toArray fills it, so
        // a listener that adds or removes listeners during its callback does not affect this loop.
        if (snapshot == null || snapshot.length != listeners.size()) {
            snapshot = new UiListener[listeners.size()];
        }
        snapshot = listeners.toArray(snapshot);
        listenerSnapshot = snapshot;
        for (final UiListener listener : snapshot) {
            listener.onUiChanged(this);
        }
    }

    private void applyState(final WidgetFlags flags) {
        final Pair<Integer, Integer> settings = settingsProvider.getValues(flags);
        if (settings != null) {
            primaryValue = settings.first;
            secondaryValue = settings.second;
        } else {
            // When there are no settings for these flags, both values fall back to -1.
            primaryValue = -1;
            secondaryValue = -1;
        }
        // Bit 0x1 drives the primary flag and bit 0x2 the secondary; for example, flags 3 set both
        // and flags 2 set only the secondary. Null flags clear both.
        primaryFlagEnabled = flags != null && (flags.getFlags() & 0x00000001) > 0;
        secondaryFlagEnabled = flags != null && (flags.getFlags() & 0x00000002) > 0;
    }

    @Override
    public void onStateChanged(final WidgetFlags flag, final int control) {
        // Only control values with bit 0 set are acted on; for example, control 2 is ignored and
        // control 3 refreshes and notifies.
        if ((control & 1) != 0) {
            applyState(flag);
            notifyListeners();
        }
    }

    public void addListener(final UiListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final UiListener listener) {
        listeners.remove(listener);
    }

    public boolean isSecondaryFlagEnabled() {
        return secondaryFlagEnabled;
    }

    public boolean isPrimaryFlagEnabled() {
        return primaryFlagEnabled;
    }

}
