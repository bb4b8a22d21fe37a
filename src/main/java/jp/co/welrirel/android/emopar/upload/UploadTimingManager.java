package jp.co.welrirel.android.emopar.upload;

import app.db.SharedDataStore;

import app.download2.TriggerTimes;

import app.device2.AccessLog;

import app.util.AlarmScheduler;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and runs user data uploads.
 *
 * <p>Registers a broadcast receiver for the upload alarm, schedules the next
 * alarm, and starts {@link UploadTask} when the alarm fires.
 */
public class UploadTimingManager implements UploadTask.Listener{

    /** Interval between scheduled uploads in milliseconds (24 hours). */
    private static final long UPLOAD_INTERVAL = 24L * 60 * 60 * 1000;
    /** Dedicated background thread for receiver dispatch. */
    private final Handler handler;
    /** Application context. */
    private Context context;
    /** Dynamically registered receiver for the upload alarm broadcast. */
    private BroadcastReceiver uploadReceiver;
    /** Pending intent for the currently scheduled alarm. */
    private PendingIntent alarmIntent;
    /** Alarm manager used to schedule the next upload alarm. */
    private AlarmManager alarmManager;
    /**
     * {@code true} while the receiver is not in regular operation.
     * Set to {@code false} when {@link #startListening()} is called.
     */
    private boolean receiverIdle = true;

    /** @param context context */
    public UploadTimingManager(Context context){
        // Receivers registered with this handler run onReceive on this background thread rather
        // than the main thread. Every upload alarm is dispatched here.
        HandlerThread thread = new HandlerThread("UploadTimingManager");
        thread.start();
        handler = new Handler(thread.getLooper());

        this.context = context;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Cancels any pending alarm. */
    private void cancelAlarm(){
        // Clearing the field after cancelling makes repeated calls no-ops. Cancelling only happens
        // while an intent is held.
        if(alarmIntent != null){
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * Launches an async {@link UploadTask} and immediately (re)schedules the next alarm.
     *
     * @param isRestartUpload {@code true} when triggered by the alarm set by {@link #restartAlarm()}
     */
    private synchronized void startUpload(boolean isRestartUpload){
        // The task runs on the shared pool. The next alarm is set right away, not when the result
        // arrives. It is always a regular alarm, even after the short restart alarm.
        new UploadTask(context, this,  isRestartUpload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The alarm that just fired is spent, so the reference is dropped first. The cancelAlarm
        // inside scheduleNextAlarm then has nothing to cancel.
        alarmIntent = null;
        scheduleNextAlarm(false);
    }

    /**
     * Schedules the next upload alarm.
     *
     * @param isRestartUpload {@code true} schedules a short alarm (3–6 min jitter);
     *                        {@code false} schedules the next regular alarm
     */
    private void scheduleNextAlarm(boolean isRestartUpload){
        cancelAlarm();

        long next;
        if(isRestartUpload){
            // Example: interval = 180000 ms, and nextInt gives 0..179999, so the alarm lands 3 to
            // just under 6 minutes from now. The value fits in an int.
            long ms = TimeUnit.MINUTES.toMillis(3);
            int interval = (int)ms;
            next = System.currentTimeMillis() + interval + (new Random()).nextInt(interval);
        }
        else{
            next = TriggerTimes.nextHourlyTrigger(0, 24, 24, "UploadUserData");
        }
        AccessLog.logAlarm(this.context, "DataUpload", next, "regularly");

        DebugLog.debugLog("UploadTimingManger", "setNextAlarm " +
                new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(next));

        // The action must match the filter registered in startListening. The receiver reads
        // "is_stop" and passes it to startUpload.
        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.action.alarm.upload");
        intent.putExtra("is_stop", isRestartUpload);
        // Extras are not part of PendingIntent matching. This alarm and the one in
        // scheduleAlarmOnStart therefore share one identity (same action, request code 0), and
        // setting either replaces the other in AlarmManager.
        alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        AlarmScheduler.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, next, alarmIntent);
    }

    /**
     * Registers the alarm when the app starts. Without a stored upload time the next
     * regular alarm is scheduled; otherwise the alarm is set 24 hours after the stored time.
     */
    private void scheduleAlarmOnStart(){
        // -1 means no upload time has been stored yet.
        long lastUploadTime = SharedDataStore.getLong(context, "default_upload_time", -1);

        long next;
        if(lastUploadTime < 0){
            scheduleNextAlarm(false);
        }
        else{
            // 前回のアップロード時間から次回のアップロードを決定
            long overdue = lastUploadTime + UPLOAD_INTERVAL;
            // Example: stored time T gives T + 86400000 ms. If that is already past, an RTC_WAKEUP
            // alarm fires as soon as it is set.
            next = overdue;
            AccessLog.logAlarm(this.context, "DataUpload", next, "regularly");

            DebugLog.debugLog("UploadTimingManger", "setNextAlarmOnStart " +
                    new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(next));

            Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.action.alarm.upload");
            intent.putExtra("is_stop", false);
            alarmIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
            );


            AlarmScheduler.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, next, alarmIntent);
        }
    }

    /**
     * Called by {@link UploadTask} upon completion.
     * While the receiver is idle and still registered, a result other than {@code -1}
     * cancels the alarm and unregisters the receiver; on {@code -1} the receiver stays registered.
     *
     * @param result upload result; {@code -1} means failure
     */
    @Override
    public synchronized void onResult(int result){
        // Results are acted on only after restartAlarm has set receiverIdle. During regular
        // operation every result is ignored.
        if(receiverIdle && uploadReceiver != null){
            if(result != -1){
                // 失敗した時は次回アップロードを行うため
                // ここでreceiverを削除しない
                cancelAlarm();
                // unregisterReceiver throws if the receiver is not registered. Nulling the field
                // keeps this and startListening from unregistering it twice.
                context.unregisterReceiver(uploadReceiver);
                uploadReceiver = null;
            }
        }
    }

    /**
     * Starts listening for upload alarms and schedules the next one.
     */
    public synchronized void startListening(){
        // When already listening, registration is skipped, but the alarm is still rescheduled
        // below.
        if(receiverIdle){
            // receiverIdle == true の時はまだreceiverが登録されていない
            // もしくはreceiverIdleがtrueの時restartAlarm()が呼ばれた可能性

            if(uploadReceiver != null){
                // The old receiver is dropped before it is replaced, so only one receiver is
                // registered at a time.
                context.unregisterReceiver(uploadReceiver);
            }
            uploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isStop = intent.getBooleanExtra("is_stop", false);
                    startUpload(isStop);
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopar.intent.action.alarm.upload");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The handler puts
            // onReceive on the background thread.
            context.registerReceiver(uploadReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);

            receiverIdle = false;
        }
        // This runs on every call, so calling startListening again re-arms the alarm from the
        // stored upload time.
        scheduleAlarmOnStart();
    }

    /**
     * Sets {@code receiverIdle = true} and schedules a short alarm so that
     * {@link #onResult} can later unregister the receiver.
     */
    public synchronized void restartAlarm(){
        // This acts only while listening. The receiver stays registered so that the short alarm
        // can still be delivered. onResult then unregisters it after one successful upload; a -1
        // result keeps it.
        if(!receiverIdle){
            // receiverIdleをtrueにして
            // アップロードを一度しか行わないようにする
            receiverIdle = true;
            scheduleNextAlarm(true);
        }
    }
}
