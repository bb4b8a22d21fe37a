package app.device;

import android.view.WindowManager;

/**
 * Window types of the app's own overlay windows (gadget, popup, info viewer, drag layer, effect
 * overlays). Since Android 8 an app may add only application overlays on top of other apps.
 */
public final class NotificationIds {

    public static final int FIRST_ID = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int GADGET_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int POPUP_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int INFO_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int MOVE_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static final int OVERLAY_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

    private NotificationIds() {
    }
}
