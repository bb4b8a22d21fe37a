package app.speech2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Tells whether an activity of this app is showing: the top activity of one of the app's tasks
 * has the given class name. UnlockActivity asks it about the full-screen gadget overlay.
 */
public final class VisualizerRunner {
    private VisualizerRunner() {
    }

    public static boolean isActivityRunning(Context context, String className) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null && className.equals(top.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
