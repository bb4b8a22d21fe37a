package jp.co.welrirel.android.service.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Stand-in for the lock-screen gadget manager of the phone maker's framework, which this device
 * does not have. Like the absent framework class, each call raises NoClassDefFoundError, so the
 * callers take the path they have for such a device.
 */
public class KeyguardWidgetManager {
    public KeyguardWidgetManager(Context context) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void registKeyguardGadget(String tag, int width, RemoteViews views, PendingIntent onClick, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismiss) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void registKeyguardGadget(String tag, int layoutResId, RemoteViews collapsed, boolean hideByStatusBar, RemoteViews expanded) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void updateKeyguardGadget(String tag, RemoteViews views, PendingIntent onClick, boolean unlockOnTap, PendingIntent lockDismiss) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void updateKeyguardGadget(String tag, RemoteViews views, PendingIntent onClick, boolean unlockOnTap, PendingIntent lockDismiss, RemoteViews extra) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void showKeyguardGadget(String tag) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public void removeKeyguardGadget(String tag) {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }

    public int getVersion() {
        throw new NoClassDefFoundError(KeyguardWidgetManager.class.getName());
    }
}
