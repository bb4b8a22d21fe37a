package app.wallpaper;

import android.app.WallpaperColors;
import android.graphics.Color;

/**
 * The wallpaper's colors as the home widget reads them: the color hints (bit 0: dark text reads
 * well on it, bit 1: a dark theme suits it) and its primary and secondary colors.
 */
public class WidgetFlags {
    private final int flags;
    private final int primaryColor;
    private final int secondaryColor;

    public WidgetFlags(WallpaperColors colors) {
        flags = colors.getColorHints();
        primaryColor = colors.getPrimaryColor().toArgb();
        Color secondary = colors.getSecondaryColor();
        secondaryColor = secondary != null ? secondary.toArgb() : primaryColor;
    }

    public int getFlags() {
        return flags;
    }

    int getPrimaryColor() {
        return primaryColor;
    }

    int getSecondaryColor() {
        return secondaryColor;
    }
}
