package app.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether this device has the glance lock screen, whose system setting
 * ("state_glance_lockscreen", read by LockScreenState) then exists.
 */
public final class LockScreenSupport {
    private LockScreenSupport() {
    }

    public static boolean isSupported(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "state_glance_lockscreen") != null;
    }
}
