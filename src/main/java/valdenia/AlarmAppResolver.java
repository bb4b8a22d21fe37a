package valdenia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;

import java.util.ArrayList;
import java.util.List;

import app.memo.MemoData;

/**
 * Finds the clock app that takes ValdeNiaIntents' alarm and timer intents. checkAlarmApp gives 0
 * when an app takes the action, 10 when none does, and 11 when only apps outside the given
 * special apps take it.
 */
abstract class AlarmAppResolver {

    static int checkAlarmApp(Context context, String action, List specialApps) {
        List activities = ValdeNiaIntents.queryPreferredActivities(context, action);
        if (activities.isEmpty()) {
            return 10;
        }
        if (specialApps == null) {
            return 0;
        }
        for (Object info : activities) {
            if (specialApps.contains(((ResolveInfo) info).activityInfo.packageName)) {
                return 0;
            }
        }
        return 11;
    }

    /** Keeps the enabled activities that other apps may start. */
    static List filterActivities(PackageManager pm, List list) {
        List<ResolveInfo> rv = new ArrayList<>();
        for (Object o : list) {
            ResolveInfo info = (ResolveInfo) o;
            if (info.activityInfo != null && info.activityInfo.exported && info.activityInfo.enabled) {
                rv.add(info);
            }
        }
        return rv;
    }

    static boolean canHandle(Context context, MemoData memo, Intent intent) {
        return !filterActivities(context.getPackageManager(), context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)).isEmpty();
    }

    static Intent getShowAlarmsIntent(Context context) {
        return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
    }

    static Intent getShowTimersIntent(Context context) {
        return new Intent(AlarmClock.ACTION_SHOW_TIMERS);
    }
}
