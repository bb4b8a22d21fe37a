/*
 * Adapts the framework KeyguardWidgetManager to KeyguardGadgetManager. The constructor creates the
 * manager and calls it once at once. A missing class, a missing method or a refused permission
 * therefore surfaces during construction. For one device model that failure is logged and the
 * object is kept without a manager; for any other model it is rethrown to the caller. Each
 * operation first calls ensureManager to retry creation. If there is still no manager, the
 * operation does nothing.
 */
package app.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import jp.co.welrirel.android.service.keyguard.KeyguardWidgetManager;
import jp.co.welrirel.android.systemwrapper.DebugLog;

public class FrameworkGadgetManager implements KeyguardGadgetManager {
    private final Context context;
    /**
     * Stays null when creation failed; ensureManager may fill it in later.
     */
    private KeyguardWidgetManager keyguardWidgetManager = null;

    public FrameworkGadgetManager(Context context) {
        this.context = context;

        try {
            keyguardWidgetManager = new KeyguardWidgetManager(context);
            // This first call makes linkage or permission errors happen here instead of on first
            // use.
            keyguardWidgetManager.removeKeyguardGadget("tag");
        } catch (NoClassDefFoundError | NoSuchMethodError | SecurityException e) {
            // Only this Build.MODEL keeps a manager-less instance. On any other device the error
            // is rethrown and KeyguardGadgetFacade moves to its next fallback.
            if ("SH-04G".equals(Build.MODEL)) {
                DebugLog.logError("KeyguardWidgetManagerWrapperExternal", e.getMessage() + ": but use external keyguard");
                keyguardWidgetManager = null;
                return;
            }
            throw e;
        }
    }

    /**
     * Lazily tries creation again. A failure is only logged and leaves the field null, so the
     * caller must check it.
     */
    private void ensureManager() {
        if (keyguardWidgetManager == null) {
            try {
                DebugLog.logDebug("KeyguardWidgetManagerWrapperExternal", "create manager");
                keyguardWidgetManager = new KeyguardWidgetManager(context);
            } catch (NoClassDefFoundError | NoSuchMethodError | SecurityException e) {
                DebugLog.logError("KeyguardWidgetManagerWrapperExternal", e.getMessage());
            }
        }
    }

    public void updateGadget(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent) {
        // Every operation follows this pattern: ensure the manager, then delegate only if it
        // exists.
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.updateKeyguardGadget(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent);
    }

    public void registerGadget(String gadgetName, int width, RemoteViews layout, PendingIntent onClickIntent, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismissIntent) {
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.registKeyguardGadget(gadgetName, width, layout, onClickIntent, hideWhenLocked, hideByStatusBar, lockDismissIntent);
    }

    public void showGadget(String gadgetName) {
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.showKeyguardGadget(gadgetName);
    }

    public void removeGadget(String gadgetName) {
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.removeKeyguardGadget(gadgetName);
    }

    public void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews) {
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.updateKeyguardGadget(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent, extraViews);
    }

    @Override
    public void registerGadgetCompat(String gadgetName, int layoutResId, RemoteViews collapsedViews, boolean hideByStatusBar, RemoteViews expandedViews) {
        ensureManager();
        if (keyguardWidgetManager != null)
            keyguardWidgetManager.registKeyguardGadget(gadgetName, layoutResId, collapsedViews, hideByStatusBar, expandedViews);
    }

    @Override
    public int getVersion() {
        ensureManager();
        if (keyguardWidgetManager == null) {
            // Version 3 is reported when no framework manager can be created.
            return 3;
        }
        return keyguardWidgetManager.getVersion();
    }
}
