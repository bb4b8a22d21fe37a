/*
 * Defines the operations every gadget backend provides, so KeyguardGadgetFacade can swap
 * implementations without affecting its callers.
 */
package app.keyguard;

import android.app.PendingIntent;
import android.widget.RemoteViews;

public interface KeyguardGadgetManager {
    void registerGadget(String gadgetName, int width, RemoteViews layout, PendingIntent onClickIntent, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismissIntent);

    /**
     * Implementations return their own values: 0 for no-op, -2 for the newer edition, and a
     * delegated value otherwise.
     */
    int getVersion();

    void registerGadgetCompat(String gadgetName, int layoutResId, RemoteViews collapsedViews, boolean hideByStatusBar, RemoteViews expandedViews);

    void removeGadget(String gadgetName);

    void showGadget(String gadgetName);

    void updateGadget(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent);

    void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews);
}
