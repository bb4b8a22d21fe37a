package jp.co.welrirel.android.emopar.backup;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import app.dbbackup.DbBackupController;
import app.util.DebugLog;

import jp.co.welrirel.android.emopar.service.EmoparService;

/**
 * The daily data backup of the running service: while started, an alarm goes off once a day and
 * DbBackupController writes a backup archive on a worker thread.
 */
public class DailyBackupScheduler {
    private static final String TAG = "DailyBackupScheduler";

    private final Context context;
    private final DbBackupController controller;
    private HandlerThread thread = null;
    private Handler handler = null;

    private final AlarmManager.OnAlarmListener alarmListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            DebugLog.debugLog(TAG, "backup: " + DailyBackupScheduler.this.controller.backup(true));
            schedule();
        }
    };

    public DailyBackupScheduler(EmoparService service) {
        this.context = service;
        this.controller = new DbBackupController(service, service);
    }

    /**
     * Sets the alarm one day from now; a second start keeps the one alarm.
     */
    public synchronized void start() {
        if (this.thread != null) {
            return;
        }
        this.thread = new HandlerThread(TAG);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        schedule();
    }

    /**
     * Cancels the alarm; a backup already running is not stopped.
     */
    public synchronized void stop() {
        if (this.thread == null) {
            return;
        }
        getAlarmManager().cancel(this.alarmListener);
        this.thread.quitSafely();
        this.thread = null;
        this.handler = null;
    }

    private synchronized void schedule() {
        if (this.handler == null) {
            return;
        }
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, TAG, this.alarmListener,
                this.handler);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }
}
