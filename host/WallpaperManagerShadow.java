import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper classes
 * that SDK 35 lacks, so WallpaperManager could not even load here. This shadow stands in for it
 * (robolectric.properties): a device whose wallpaper colours are unknown and never change.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    @Implementation
    protected WallpaperColors getWallpaperColors(int which) {
        return null;
    }

    @Implementation
    protected void addOnColorsChangedListener(WallpaperManager.OnColorsChangedListener listener, Handler handler) {
    }
}
