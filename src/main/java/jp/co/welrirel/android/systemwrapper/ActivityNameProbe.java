package jp.co.welrirel.android.systemwrapper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Tells which activity is on top of the most recent task.
 */
public class ActivityNameProbe {
    private final Context context;

    public ActivityNameProbe(Context context) {
        this.context = context;
    }

    /**
     * The class name of the top activity, or null when no task is visible to this app.
     */
    public String getTopActivityName() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null ? top.getClassName() : null;
    }
}
