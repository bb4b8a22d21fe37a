/*
 * Keeps one process-wide map from download jobs to trigger times and drives a single alarm for
 * them. schedule adds a job and registers the broadcast receiver when the map was empty.
 * scheduleNext then chooses a time through findNextTrigger and sets an RTC wake-up alarm, plus a
 * ContentsDownloadWorker request delayed to one minute after it. When the alarm fires,
 * onAlarmFired removes every job due within the next minute, runs them on a ContentsDownloader
 * thread and schedules again for what remains. An empty map cancels the alarm and unregisters the
 * receiver. schedule, cancel, onAlarmFired and getPendingJobs are synchronized on the instance.
 */
package app.download2;

import app.util.AlarmScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;

import app.util.EventLogger;

import app.device2.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.net.ContentsDownloadWorker;

public class ContentsDownloadManager {
    private final Context appContext;

    private final AlarmManager alarmManager;

    /**
     * Broadcast for the alarm that is currently set. It is null when none is set or after that
     * alarm fired.
     */
    private PendingIntent pendingIntent = null;

    /**
     * Time of the alarm last set. restartTimer compares against it to skip setting the same time
     * again, and scheduleRecovery uses its time of day. updateAlarm resets it to 0 when the map
     * empties.
     */
    private long nextTriggerTime;

    /**
     * Insertion-ordered and keyed by job, so each job appears once. A put for a job already
     * present keeps its position and replaces its time.
     */
    private final Map<ContentDownloadJob, Long> pendingJobs = new LinkedHashMap<ContentDownloadJob, Long>();
    private static ContentsDownloadManager instance = null;

    /**
     * Given to each ContentsDownloader; it only logs the names of the jobs that ran.
     */
    private ContentsDownloader.DownloadCallback completionListener = (jobs) -> onDownloadComplete(jobs);
    private BroadcastReceiver alarmReceiver = new AlarmReceiver();

    private ContentsDownloadManager(Context context) {
        this.appContext = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Keeps the hour, minute, second and millisecond of nextTriggerTime and returns their next
     * occurrence. For example, a last trigger at 03:10 with the clock at 09:00 gives 03:10
     * tomorrow, and with the clock at 02:00 gives 03:10 today.
     */
    private long computeNextDailyTime() {
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Calendar cal3 = Calendar.getInstance();
        cal.setTimeInMillis(this.nextTriggerTime);
        cal3.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        cal3.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        cal3.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        cal3.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
        // The comparison is strict, so a time equal to now stays on today.
        if (cal3.before(cal2)) {
            cal3.add(Calendar.DATE, 1);
        }
        return cal3.getTimeInMillis();
    }

    /**
     * The first Context given is kept for the life of the process, and later arguments are
     * ignored.
     */
    public static synchronized ContentsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentsDownloadManager(context);
        }
        return instance;
    }

    /**
     * Sorts the pending times and ignores any not after now. It returns the last time that falls
     * before ten minutes after the earliest future time, so jobs a few minutes apart share one
     * alarm. Example with now at 12:00 and times 11:58, 12:05, 12:09, 12:20: 11:58 is skipped, the
     * limit becomes 12:15, minTime moves to 12:09, and 12:20 stops the loop. If no time is in the
     * future, the result is 0.
     */
    private long findNextTrigger() {
        List<Long> values = new ArrayList<Long>();
        values.addAll(pendingJobs.values());
        Collections.sort(values);

        Iterator<Long> iterator = values.iterator();

        long nextTimeLimit = 0;
        long minTime = 0;
        long now = System.currentTimeMillis();
        while (iterator.hasNext()) {
            long time = iterator.next();
            if (time > now) {
                if (minTime == 0) {
                    nextTimeLimit = time + TimeUnit.MINUTES.toMillis(10);
                } else {
                    if (time >= nextTimeLimit) {
                        break;
                    }
                }
                minTime = time;
            }
        }

        if (minTime > 0) {
            // A trigger less than 30 s away is pushed to 30 s from now; for example, 10 s ahead
            // becomes 30 s ahead.
            if (minTime - System.currentTimeMillis() < TimeUnit.SECONDS
                    .toMillis(30)) {
                minTime = System.currentTimeMillis()
                        + TimeUnit.SECONDS.toMillis(30);
            }
        }
        return minTime;
    }

    private boolean isRetriggerWindow(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // True from minute 0 through minute 3 of hour 2 or hour 5 in local time, whatever the
        // variable name says.
        boolean isJustZeroHour = (hour == 2 || hour == 5) && minute <= 3;
        return isJustZeroHour;
    }

    private synchronized void onDownloadComplete(List<ContentDownloadJob> jobs) {
        if (Logger2.isEnabled()) {
            List<String> names = new ArrayList<>();
            for (ContentDownloadJob job : jobs) {
                names.add(job.getName());
            }
            Logger2.debug("ContentsDownloadManager", "complete download " + names);
        }

    }

    private void updateAlarm() {
        // The receiver is unregistered whenever the map is empty, which pairs with the
        // registration that schedule does when the map is empty.
        if (pendingJobs.isEmpty()) {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
                nextTriggerTime = 0;
            }
            appContext.unregisterReceiver(alarmReceiver);
        } else {
            scheduleNext();
        }
    }

    private static int compareByValue(Entry<ContentDownloadJob, Long> lhs,
                                      Entry<ContentDownloadJob, Long> rhs) {
        // Orders entries by ascending trigger time.
        return lhs.getValue().compareTo(rhs.getValue());
    }

    private void scheduleNext() {
        long triggerTime = findNextTrigger();
        restartTimer(triggerTime);
    }

    private void restartTimer(long triggerTime) {
        // Nothing is changed when the trigger is 0 (no future job) or equals the time already set,
        // so repeated scheduling with the same result leaves the alarm in place.
        if (triggerTime > 0
                && nextTriggerTime != triggerTime) {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
            Intent intent = new Intent(
                    "jp.co.welrirel.android.environment.intent.action.alarm.contents.download");

            // Request code 0 and the same action are used every time, matching the broadcast built
            // in scheduleRecovery.
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            nextTriggerTime = triggerTime;
            if (Logger2.isEnabled()) {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss",
                        Locale.US);
                Logger2.debug("ContentsDownloadManager",
                        "restartTimer() set : "
                                + format.format(new Date(nextTriggerTime)));
            }
            AlarmScheduler.setAlarm(alarmManager,
                    AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            // The worker is delayed to the trigger plus one minute; for example, an alarm 5 min
            // ahead gives a 6 min delay. onAlarmFired cancels that request first thing when the
            // alarm arrives.
            final long internetTimeoutMillis = 1000 * 60;
            ContentsDownloadWorker.requestDelayed(appContext,
                    triggerTime - System.currentTimeMillis() + internetTimeoutMillis);
        } else {
            if (Logger2.isEnabled()) {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss",
                        Locale.US);
                Logger2.debug("ContentsDownloadManager",
                        "restartTimer() skip : "
                                + format.format(new Date(triggerTime)));
            }

        }
    }

    public synchronized void cancel(ContentDownloadJob job) {
        Logger2.debug("ContentsDownloadManager", "cancel(" + job.getName() + ")");
        // remove returns null for a job that is not pending, and in that case the alarm is left
        // alone.
        if (pendingJobs.remove(job) != null) {
            updateAlarm();
        }
    }

    /**
     * Acts only when nextTriggerTime is more than an hour behind the clock, which also holds while
     * it is 0. It then re-arms the same broadcast at the next daily occurrence of that time of
     * day, adds the worker request and stores the new time. It is not synchronized, and it does
     * not touch pendingJobs or the pendingIntent field.
     */
    public boolean scheduleRecovery() {
        if (nextTriggerTime + TimeUnit.HOURS.toMillis(1) < System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(
                            "jp.co.welrirel.android.environment.intent.action.alarm.contents.download"),
                    PendingIntent.FLAG_IMMUTABLE);
            long nextTime = computeNextDailyTime();
            AlarmScheduler.setAlarm(alarmManager,
                    AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
            final long internetTimeoutMillis = 1000 * 60;
            ContentsDownloadWorker.requestDelayed(appContext,
                    nextTime - System.currentTimeMillis() + internetTimeoutMillis);
            this.nextTriggerTime = nextTime;
            return true;
        } else {
            return false;
        }
    }

    public long getNextTriggerTime() {
        return nextTriggerTime;
    }

    /**
     * Returns a snapshot of job names mapped to times, sorted by time. Jobs that share a name
     * collapse into one entry holding the later-sorted time.
     */
    public synchronized Map<String, Long> getPendingJobs() {
        Map<String, Long> result = new LinkedHashMap<String, Long>();
        List<Map.Entry<ContentDownloadJob, Long>> entries = new ArrayList<>(pendingJobs.entrySet());
        Collections.sort(
                entries,
                (Entry<ContentDownloadJob, Long> lhs, Entry<ContentDownloadJob, Long> rhs) -> ContentsDownloadManager
                        .compareByValue(lhs, rhs));
        for (Map.Entry<ContentDownloadJob, Long> entry : entries) {
            result.put(entry.getKey().getName(), entry.getValue());
        }
        return result;
    }

    /**
     * Registered in schedule and unregistered in updateAlarm. It forwards each broadcast to
     * onAlarmFired.
     */
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAlarmFired();
        }
    }

    public synchronized void onAlarmFired() {
        Logger2.debug("ContentsDownloadManager", "fire alarm");
        ContentsDownloadWorker.cancelRequest(appContext);

        // The alarm this intent described has fired, so it must not be cancelled later.
        // nextTriggerTime is kept, though.
        pendingIntent = null;
        long now = System.currentTimeMillis();
        // Inside that window no job runs. The alarm moves to the time from
        // TriggerTimes.nextMinuteTrigger, and every pending job stays in the map.
        if (isRetriggerWindow(now)) {
            long retriggerTime = TriggerTimes.nextMinuteTrigger(
                    5, 20, 1, "ContentsDownloadManager:retrigger");

            CharSequence message = DateFormat.format("MM/dd kk:mm:ss", retriggerTime);
            Logger2.debug("ContentsDownloadManager", "retrigger alarm: " + message);
            EventLogger.logMessage("retrigger alarm: " + message);
            restartTimer(retriggerTime);
            return;
        }

        // Jobs due up to one minute after now are taken, as well as any overdue ones. For example,
        // a job 40 s ahead runs with this alarm rather than getting its own.
        long alarmTimeBounds = now + TimeUnit.MINUTES.toMillis(1);

        List<ContentDownloadJob> jobs = new ArrayList<ContentDownloadJob>();
        Iterator<Entry<ContentDownloadJob, Long>> iterator = pendingJobs
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ContentDownloadJob, Long> entry = iterator.next();
            long time = entry.getValue();

            if (time <= alarmTimeBounds) {
                jobs.add(entry.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is walked.
                iterator.remove();
            }
        }

        if (!jobs.isEmpty()) {
            ContentsDownloader downloader = new ContentsDownloader();
            // No Handler is passed, so completionListener runs on the download thread.
            downloader.start(appContext, jobs, completionListener, null);
        }
        // Sets the alarm for the jobs that remain, or tears everything down when none are left.
        updateAlarm();
    }

    public synchronized void schedule(ContentDownloadJob job, long triggerTime) {
        if (Logger2.isEnabled()) {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss",
                    Locale.US);
            Logger2.debug("ContentsDownloadManager",
                    "setTimer(" + job.getName() + ", "
                            + format.format(new Date(triggerTime))
                            + ")");
        }
        boolean isEmpty = pendingJobs.isEmpty();
        // Registers only on the change from empty to non-empty, so registrations and the
        // unregister in updateAlarm stay paired.
        if (isEmpty) {
            appContext.registerReceiver(alarmReceiver, new IntentFilter(
                            "jp.co.welrirel.android.environment.intent.action.alarm.contents.download"),
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // A job already pending just gets its new time before the next trigger is recomputed.
        pendingJobs.put(job, triggerTime);
        scheduleNext();
    }
}
