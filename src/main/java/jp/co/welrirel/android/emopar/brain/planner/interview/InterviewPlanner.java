/*
 * Decides when the startup interview may be offered and reports the decision through onResult.
 * onResume registers with the dispatcher, creates the InterviewAlarm receiver and calls
 * scheduleInterview; onReset unregisters both and nulls alarmReceiver, so methods that use it
 * expect onResume to have run. The daily start time is local midnight plus getDelayMinutes.
 * scheduleInterview tries a start once that time has passed, then arms an alarm whose receiver
 * retries and re-arms for the next day. A SPEAK message records the interview day, which restarts
 * the three-day wait checked by isInterviewDue.
 */
package jp.co.welrirel.android.emopar.brain.planner.interview;

import app.db.HabitRepository;
import app.db.OperatingTimeStore;
import app.device.VoiceUtility;
import app.environment.listener.StartStopListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.AlarmScheduler;
import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Startup Interview
 * <p>
 * 開始時刻は 00:00 + (睡眠時間 + 3時間) で決まる。睡眠時間がない場合は 00:00 + 10時間とする。
 * <p>
 * インタビュー起動条件
 * 1) 前回のインタビュー>＝3日（未実施の場合はユーザー利用日数>＝7日）
 * 2) 地域コードが "NC"
 * 3) 開始時刻を過ぎる
 */
public class InterviewPlanner extends AbstractSpeechAgent implements StartStopListener {
    // インタビュー開始時刻のアラーム
    private InterviewAlarm alarmReceiver;

    // インタビュー開始時刻（0時からの分数）取得
    private int getDelayMinutes() {
        // A return of -1 selects the 10-hour default; otherwise 3 hours are added. For example,
        // 28800 seconds (8 h) plus 3 h gives 39,600,000 ms, which the return turns into 660
        // minutes, an 11:00 start.
        long sleepTime = HabitRepository.getType1Seconds(getAppContext());
        // 睡眠時間がない場合は10時間とする
        long inMillis = (sleepTime == -1) ? TimeUnit.HOURS.toMillis(10)
                : TimeUnit.SECONDS.toMillis(sleepTime) + TimeUnit.HOURS.toMillis(3);
        return (int) (inMillis / TimeUnit.MINUTES.toMillis(1));
    }

    // インタビュー起動条件を満たしているかどうかを確認する
    //
    // 起動条件は次の通り:
    //
    // 1) 前回のインタビュー>＝3日
    // 2) 前回のインタビューがない場合はユーザー利用日数>＝7日
    private boolean isInterviewDue() {
        Context context = getAppContext();
        // saveLastInterviewTime truncates stored values to local midnight, and -1 means no
        // interview has been recorded.
        long lastInterviewTime = PreferenceManager
                .getDefaultSharedPreferences(context).getLong("preference_last_interview_time", -1);
        if (lastInterviewTime < 0) {
            // 最低使用日数かチェックする
            int usageDays = OperatingTimeStore.getTodayDayCount(context);
            return usageDays >= 7;
        } else {
            // 前回のインタビューから３日以上かチェックする
            long duration = System.currentTimeMillis() - lastInterviewTime;
            // The conversion truncates to whole days, so 2 days 23 hours counts as 2 and is not
            // due. Because the stored time is midnight, an interview on Monday makes it due from
            // Thursday 00:00.
            return TimeUnit.DAYS.convert(duration, TimeUnit.MILLISECONDS) >= 3;
        }
    }

    // インタビューの可否を更新する
    private void maybeStartInterview(boolean forceStart) {
        // The result is cleared on every call, so passing false only withdraws a pending
        // interview. True is reported only when forced, due and the region is "NC".
        onResult(false);

        // 地域コードが"NC"の場合のみ有効
        String region = VoiceUtility.getRegionCode(getAppContext());
        boolean isDomestic = "NC".equals(region);

        if (forceStart && isInterviewDue() && isDomestic) {
            onResult(true);
        }
    }

    // インタビュー開始時間をスケジューリングする
    private void scheduleInterview() {
        Calendar delayTime = Calendar.getInstance();
        delayTime.set(Calendar.HOUR_OF_DAY, 0);
        delayTime.set(Calendar.MINUTE, 0);
        delayTime.set(Calendar.SECOND, 0);
        delayTime.set(Calendar.MILLISECOND, 0);
        // Adding more than 1440 minutes rolls into the next day. For example, 23 h of sleep plus 3
        // h is 1560 minutes, which gives 02:00 tomorrow.
        delayTime.add(Calendar.MINUTE, getDelayMinutes());

        // If today's start time has already passed, a start is tried now. Either way the alarm is
        // set.
        if (System.currentTimeMillis() >= delayTime.getTimeInMillis()) {
            maybeStartInterview(true);
        }
        // The alarm is armed even when a start was just tried. computeNextAlarmTime pushes a past
        // time forward a day, so the alarm then fires tomorrow.
        alarmReceiver.scheduleAlarm();
    }

    // インタビューを起動に必要な前回インタビュー時間を保存する
    private void saveLastInterviewTime(long now) {
        Calendar lastInterviewTime = Calendar.getInstance();
        lastInterviewTime.setTimeInMillis(now);
        // Truncating to midnight makes isInterviewDue count calendar days from the interview day
        // rather than hours from the exact speaking time.
        lastInterviewTime.set(Calendar.HOUR_OF_DAY, 0);
        lastInterviewTime.set(Calendar.MINUTE, 0);
        lastInterviewTime.set(Calendar.SECOND, 0);
        lastInterviewTime.set(Calendar.MILLISECOND, 0);

        PreferenceManager
                .getDefaultSharedPreferences(getAppContext()).
                edit()
                .putLong("preference_last_interview_time",
                        lastInterviewTime.getTimeInMillis())
                .apply();
    }

    @Override
    public void onStart() {
        // Any earlier result is cleared first; scheduleInterview may then report true again if the
        // start time has passed.
        maybeStartInterview(false);
        scheduleInterview();
    }

    @Override
    public void onStop() {
        setPriority(SpeechPriority.INVISIBLE);
        // Clears the result and cancels the pending alarm. The receiver stays registered until
        // onReset.
        maybeStartInterview(false);
        // disable alarm
        alarmReceiver.cancelAlarm();
    }

    @Override
    public String getAgentName() {
        return "Interview";
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dispatcher delivers onStart, onStop and onProgress through a Handler bound to the
        // looper of the thread that resumes this agent.
        getDispatcher().registerListener(this, new Handler());

        alarmReceiver = new InterviewAlarm();
        alarmReceiver.registerReceiver();

        scheduleInterview();
    }

    @Override
    public void onReset() {
        if (alarmReceiver != null) {
            alarmReceiver.unregisterReceiver();
            alarmReceiver = null;
        }
        getDispatcher().unregisterListener(this);
    }

    @Override
    public void onProgress(int progress) {
        setPriority(SpeechPriority.INVISIBLE);
        // A progress of -1 only clears the result; any other value tries a start.
        maybeStartInterview(progress != -1);
    }

    @Override
    public void onMessage(OutputType type) {
        if (type == OutputType.SPEAK) {
            // just to disable interview
            setPriority(SpeechPriority.INVISIBLE);
            // Saving before clearing keeps isInterviewDue false for the next three days, so later
            // retries do not report the interview again.
            saveLastInterviewTime(System.currentTimeMillis());
            maybeStartInterview(false);
            alarmReceiver.cancelAlarm();
        }
    }

    /**
     * pendingIntent is non-null only while an alarm armed by scheduleAlarm is pending. This
     * receiver handles both the alarm broadcast and system clock changes.
     */
    private class InterviewAlarm extends BroadcastReceiver {
        private AlarmManager alarmManager = (AlarmManager) getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
        private PendingIntent pendingIntent = null;

        // 次のアラーム時刻を計算する
        private long computeNextAlarmTime() {
            Calendar delayTime = Calendar.getInstance();
            delayTime.set(Calendar.HOUR_OF_DAY, 0);
            delayTime.set(Calendar.MINUTE, 0);
            delayTime.set(Calendar.SECOND, 0);
            delayTime.set(Calendar.MILLISECOND, 0);
            delayTime.add(Calendar.MINUTE, getDelayMinutes());

            // Rolls forward whole days until the time is no longer in the past. For example, at
            // 12:00 with an 11:00 start, the alarm goes to 11:00 tomorrow.
            while (delayTime.getTimeInMillis() < System.currentTimeMillis()) {
                delayTime.add(Calendar.DAY_OF_YEAR, 1);
            }

            return delayTime.getTimeInMillis();
        }

        public void cancelAlarm() {
            if (pendingIntent == null) {
                return;
            }

            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        public void registerReceiver() {
            IntentFilter filter = new IntentFilter("jp.co.welrirel.anroid.emopar.action.INTERVIEW_ALARM");
            // Clock changes also reach onReceive, which re-arms the alarm against the new time
            // without trying a start.
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            getAppContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        public void scheduleAlarm() {
            // まず既存なアラームをキャンセル
            cancelAlarm();

            // 設定なアラームがあるならセットする。
            long alarmTime = computeNextAlarmTime();
            if (alarmTime > 0) {
                // RTC alarms do not wake the device, so the broadcast may arrive late while it
                // sleeps.
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0,
                        new Intent("jp.co.welrirel.anroid.emopar.action.INTERVIEW_ALARM"),
                        PendingIntent.FLAG_IMMUTABLE);
                AlarmScheduler.schedule(alarmManager,
                        AlarmManager.RTC,
                        alarmTime,
                        pendingIntent);

                if (DebugLog.isEnabled()) {
                    DebugLog.debugLog("InterviewPlanner", "next alarm: "
                            + new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(alarmTime)));
                }
            }
        }

        public void unregisterReceiver() {
            cancelAlarm();

            getAppContext().unregisterReceiver(this);
        }

        /**
         * Only the alarm action tries a start. The stored PendingIntent is then cleared so that
         * the cancelAlarm inside scheduleAlarm skips cancelling, and for either action the next
         * alarm is armed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.co.welrirel.anroid.emopar.action.INTERVIEW_ALARM")) {
                // try restart interview
                maybeStartInterview(true);
            }

            // 保持するpendingIntentをnullにする
            pendingIntent = null;
            // 次回のアラーム設定
            scheduleAlarm();
        }
    }
}
