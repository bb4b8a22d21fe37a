package jp.co.welrirel.android.systemwrapper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * 最前面のアクティビティ名を調べる。
 *
 * Asks ActivityManager for the top task. Since Android 5 only this app's own tasks are reported,
 * so an empty string comes back while another app is in front.
 */
public class ActivityNameProbe {
    private final Context context;

    public ActivityNameProbe(Context context) {
        this.context = context;
    }

    public String getTopActivityName() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return "";
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null ? top.getClassName() : "";
    }
}
