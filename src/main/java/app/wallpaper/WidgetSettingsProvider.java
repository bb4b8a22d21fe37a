package app.wallpaper;

import android.content.Context;
import android.util.Pair;

/**
 * Gives the widget the two colors of the wallpaper state it is handed.
 */
public class WidgetSettingsProvider {
    private static WidgetSettingsProvider instance;

    public static synchronized WidgetSettingsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetSettingsProvider();
        }
        return instance;
    }

    /** The primary and secondary colors, or null when no wallpaper state is known. */
    public Pair<Integer, Integer> getValues(WidgetFlags flags) {
        if (flags == null) {
            return null;
        }
        return new Pair<>(flags.getPrimaryColor(), flags.getSecondaryColor());
    }
}
