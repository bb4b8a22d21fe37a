/*
 * Forwards each gadget operation directly to the library's KeyguardWidgetManagerWrapper. The
 * wrapper is built in the constructor. Errors from building it reach KeyguardGadgetFacade, which
 * then falls back to another backend.
 */
package app.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.library.KeyguardWidgetManagerWrapper;

public class WrapperGadgetManager implements KeyguardGadgetManager {
    private KeyguardWidgetManagerWrapper wrapper = null;

    public WrapperGadgetManager(Context context) {
        // NoClassDefFoundError or SecurityException raised here is caught by KeyguardGadgetFacade.
        wrapper = new KeyguardWidgetManagerWrapper(context);
    }

    public void updateGadget(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent) {
        wrapper.updateKeyguardGadget(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent);
    }

    public void registerGadget(String gadgetName, int width, RemoteViews layout, PendingIntent onClickIntent, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismissIntent) {
        wrapper.registKeyguardGadget(gadgetName, width, layout, onClickIntent, hideWhenLocked, hideByStatusBar, lockDismissIntent);
    }

    public void showGadget(String gadgetName) {
        wrapper.showKeyguardGadget(gadgetName);
    }

    public void removeGadget(String gadgetName) {
        wrapper.removeKeyguardGadget(gadgetName);
    }

    public void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews) {
        wrapper.updateKeyguardGadget(gadgetName, updates, onClickIntent, unlockOnTap, lockDismissIntent, extraViews);
    }

    @Override
    public void registerGadgetCompat(String gadgetName, int layoutResId, RemoteViews collapsedViews, boolean hideByStatusBar, RemoteViews expandedViews) {
        // Older wrappers do not have this overload. On NoSuchMethodError it falls back to
        // registerGadget, with layoutResId in the width position, null click and dismiss intents,
        // and hideWhenLocked set to false. In that fallback, expandedViews is dropped.
        try {
            wrapper.registKeyguardGadget(gadgetName, layoutResId, collapsedViews, hideByStatusBar, expandedViews);
        } catch (NoSuchMethodError e) {
            registerGadget(gadgetName, layoutResId, collapsedViews, null, false, hideByStatusBar, null);
        }
    }

    @Override
    public int getVersion() {
        // The version comes from the wrapper as it is.
        return wrapper.getVersion();
    }
}
