/*
 * Picks one KeyguardGadgetManager backend at construction time and forwards every call to it. The
 * preferred path applies when SystemServiceManager reports the library as available. In that case,
 * edition 4 or later gets NewGadgetManager and older editions get BuildVersion. Without the
 * library, WrapperGadgetManager is used. If that step fails with a caught error,
 * FrameworkGadgetManager is tried next, and NoOpGadgetManager is the last resort. The manager
 * field is therefore never null once construction finishes.
 */
package app.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.widget.RemoteViews;

import jp.co.welrirel.android.systemwrapper.DebugLog;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class KeyguardGadgetFacade {
    private KeyguardGadgetManager manager = null;

    public KeyguardGadgetFacade(Context context) {
        try {
            // Only NoClassDefFoundError, SecurityException and RemoteException are caught below.
            // Any other throwable from this block leaves the constructor.
            if (SystemServiceManager.isLibraryAvailable()) {
                if (EditionUtility.getVersion() >= 4) {
                    manager = new NewGadgetManager();
                } else {
                    manager = new BuildVersion(context);
                }
            } else {
                manager = new WrapperGadgetManager(context);
            }
        } catch (NoClassDefFoundError e) {
            DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManagerWrapper not installed");
        } catch (SecurityException e) {
            DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManagerWrapper not created");
        } catch (RemoteException e) {
            DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManagerWrapper not binded");
        }

        // Runs only when the first block failed. FrameworkGadgetManager rethrows errors from most
        // devices, and those errors are caught here.
        if (manager == null) {
            try {
                // KeyguardWidgetManager
                manager = new FrameworkGadgetManager(context);
            } catch (NoClassDefFoundError e) {
                DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManager not installed");
            } catch (SecurityException e) {
                DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManager not created");
            } catch (NoSuchMethodError e) {
                DebugLog.logDebug("KeyguardWidgetManagerWrapper", "KeyguardWidgetManager not supported");
            }
        }

        // This guarantees that every forwarded call below has a target.
        if (manager == null) {
            // NOOP
            manager = new NoOpGadgetManager();
        }
    }

    /**
     * The version shows which backend is in use: -2 for NewGadgetManager and 0 for
     * NoOpGadgetManager.
     */
    public int getVersion() {
        return manager.getVersion();
    }

    public void registerGadget(String gadgetName, int width, RemoteViews layout, PendingIntent onClickIntent, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismissIntent) {
        manager.registerGadget(gadgetName, width, layout, onClickIntent, hideWhenLocked, hideByStatusBar, lockDismissIntent);
    }

    public void registerGadgetCompat(String gadgetName, int layoutResId, RemoteViews collapsedViews, boolean hideByStatusBar, RemoteViews expandedViews) {
        manager.registerGadgetCompat(gadgetName, layoutResId, collapsedViews, hideByStatusBar, expandedViews);
    }

    public void removeGadget(String gadgetName) {
        manager.removeGadget(gadgetName);
    }

    public void showGadget(String gadgetName) {
        manager.showGadget(gadgetName);
    }

    public void updateGadget(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent) {
        manager.updateGadget(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent);
    }

    public void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews) {
        manager.updateGadgetWithExtraViews(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent, extraViews);
    }
}
