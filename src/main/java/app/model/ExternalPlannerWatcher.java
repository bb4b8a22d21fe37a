/*
 * Keeps the planner manager in step with the installed receivers of the request_priority
 * broadcast. refreshPackages queries those receivers and registers each new component name as an
 * ExternalPlanner. It then unregisters the names it added earlier that are no longer found. It
 * runs once at construction and again on each package added, changed or removed broadcast after
 * register, and unregister stops the broadcasts.
 */
package app.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.ExternalPlanner;

public class ExternalPlannerWatcher extends BroadcastReceiver {
    private boolean enabled;
    private PlannerManager listener;
    /**
     * Holds only the names this watcher registered; names the manager already knew are neither
     * tracked nor removed here.
     */
    private List<String> packageNames = new ArrayList<>();
    private Context context;

    public ExternalPlannerWatcher(Context context, PlannerManager listener) {
        this.listener = listener;
        this.context = context;

        refreshPackages(context, false);
        this.enabled = false;
    }

    /**
     * Synchronized so that refreshes from the constructor and from broadcasts don't interleave on
     * packageNames.
     */
    private synchronized void refreshPackages(Context context, boolean enabled) {
        List<String> set = new ArrayList<>();

        List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(
                new Intent("jp.co.welrirel.android.emopar.intent.action.request_priority"), 0);

        for (ResolveInfo info : infos) {
            ActivityInfo activityInfo = info.activityInfo;

            // Results without activityInfo carry no component name and are skipped.
            if (activityInfo == null) {
                continue;
            }

            set.add(activityInfo.name);
        }

        for (String name : set) {

            if (name == null) {
                continue;
            }

            if (!this.listener.isRegistered(name)) {
                this.packageNames.add(name);
                this.listener.registerPlanner(name, ExternalPlanner.class);
            }
        }

        // Example: if a receiver added earlier is uninstalled, the next query lacks its name, so
        // it is unregistered and dropped from the list.
        Iterator<String> it = this.packageNames.iterator();
        while (it.hasNext()) {
            String pkg = it.next();
            if (!set.contains(pkg)) {
                this.listener.unregisterPlanner(pkg);
                it.remove();
            }
        }
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");

        // Package broadcasts come from the system, so the receiver is registered as exported in
        // order to receive them.
        this.context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.PACKAGE_ADDED".equals(action) ||
                "android.intent.action.PACKAGE_CHANGED".equals(action) ||
                "android.intent.action.PACKAGE_REMOVED".equals(action)) {
            refreshPackages(context, this.enabled);
        }
    }
}
