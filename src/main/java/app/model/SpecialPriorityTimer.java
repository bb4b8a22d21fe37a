/*
 * Ends special priority five minutes after start. An RTC alarm fires a non-exported
 * OFFICE_SHOW_TIMEOUT broadcast, which clears special priority on the PlannerManager and marks the
 * pending names as outputted for SPEAK. register must come before start for the broadcast to
 * arrive. cancel drops the alarm and the names, and unregister also stops receiving.
 */
package app.model;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

class SpecialPriorityTimer extends BroadcastReceiver {
    private AlarmManager mAlarmManager;
    private Context mContext;
    private PendingIntent mPendingIntent;
    private PlannerManager mService;
    /**
     * Names passed to start since the last firing or cancel; restarting adds to them rather than
     * replacing them.
     */
    private List<String> timeoutExecuteList = new ArrayList<>();

    public SpecialPriorityTimer(Context context, PlannerManager manager) {
        this.mContext = context;
        this.mService = manager;
        this.mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.mPendingIntent = null;
    }

    public void cancel() {
        // With no alarm pending, nothing happens, and the list is left as it is.
        if (this.mPendingIntent != null) {
            this.mAlarmManager.cancel(this.mPendingIntent);
            this.mPendingIntent = null;
            this.timeoutExecuteList.clear();
        }
    }

    public void register() {
        this.mContext.registerReceiver(this, new IntentFilter("OFFICE_SHOW_TIMEOUT"), Context.RECEIVER_NOT_EXPORTED);
    }

    public void start(List<String> list) {
        if (this.mPendingIntent != null) {
            this.mAlarmManager.cancel(this.mPendingIntent);
        }
        this.timeoutExecuteList.addAll(list);
        // 300000 ms is five minutes from now in wall-clock time; an RTC alarm does not wake a
        // sleeping device.
        long currentTimeMillis = System.currentTimeMillis() + 300000;
        // The action and request code are the same each time, so this addresses the same alarm
        // that cancel removes.
        this.mPendingIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent("OFFICE_SHOW_TIMEOUT"), PendingIntent.FLAG_IMMUTABLE);
        this.mAlarmManager.set(AlarmManager.RTC, currentTimeMillis, this.mPendingIntent);
    }

    public void unregister() {
        cancel();
        this.mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first, so a later cancel does not act on an alarm that has already fired; the
        // list is cleared whatever the action.
        this.mPendingIntent = null;
        if (intent.getAction().equals("OFFICE_SHOW_TIMEOUT")) {
            DebugLog.debugLog("ClearSpecialPriorityTimer", "clearSpecialPriority:" + this.timeoutExecuteList);
            this.mService.clearSpecialPriority(null);
            this.mService.setOutputted(OutputType.SPEAK, this.timeoutExecuteList, true);
        }
        this.timeoutExecuteList.clear();
    }
}
