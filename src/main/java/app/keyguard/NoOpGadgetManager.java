/*
 * Gives every gadget operation an empty body so callers never need null checks.
 * KeyguardGadgetFacade uses it as the final fallback, and NewGadgetManager extends it.
 */
package app.keyguard;

import android.app.PendingIntent;
import android.widget.RemoteViews;

public class NoOpGadgetManager implements KeyguardGadgetManager {
    @Override
    public void updateGadget(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent) {
        // NOOP
    }

    @Override
    public void registerGadget(String gadgetName, int width, RemoteViews layout, PendingIntent onClickIntent, boolean hideWhenLocked, boolean hideByStatusBar, PendingIntent lockDismissIntent) {
        // NOOP
    }

    @Override
    public void showGadget(String gadgetName) {
        // NOOP
    }

    @Override
    public void removeGadget(String gadgetName) {
        // NOOP
    }

    @Override
    public void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent, boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews) {
        // NOOP
    }

    @Override
    public void registerGadgetCompat(String gadgetName, int layoutResId, RemoteViews collapsedViews, boolean hideByStatusBar, RemoteViews expandedViews) {
        // NOOP
    }

    @Override
    public int getVersion() {
        // 0 marks the no-op backend; NewGadgetManager overrides it with -2.
        return 0;
    }
}
