/*
 * Raises a report of yesterday's step count on a wake-up event while the pedometer setting is on,
 * and hides it three hours later. onResume reads the setting and registers a local START/STOP
 * receiver; when the setting is on, startPlanner registers the alarm receiver and a dispatcher
 * listener for WakeUp bundles. onNamedBundle needs EventType 101, a passing DayCounter check and
 * existing day data before it sets MIDDLE priority with value 75 and schedules a one-shot RTC
 * alarm. When the alarm arrives, the agent is set to INVISIBLE, and after speaking its priority
 * falls to BACKGROUND.
 */
package jp.co.welrirel.android.emopar.planner.pedometer;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.PedometerDao;

import app.environment.listener.NamedBundleListener;

import counter.DayCounter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 歩数計ＯＮ時昨日の歩数報告スピーカー。<br>
 * 
 * 起床イベントで報告の優先度を上げ、3時間後に非表示にする。<br>
 */

public class PedometerYesterdayPlanner extends AbstractSpeechAgent implements NamedBundleListener {

    private YesterdayActionReceiver actionReceiver; // 歩数計ＯＮ／ＯＦＦ受信
    private YesterdayAlarmReceiver alarmReceiver; // 報告タイミング受信
    /**
     * Built with 3 on each onResume; onNamedBundle reports only while its check() returns true.
     */
    private DayCounter dayCounter;
    private boolean enabled = false;

    /**
     * 歩数計ＯＦＦでのリスナ削除、アラームキャンセル<br>
     */
    private void stopPlanner() {
        if (!enabled) {
            return;
        }
        enabled = false;
        alarmReceiver.unregisterReceiver();
        getDispatcher().unregisterListener(this);
        this.setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 歩数計ＯＮでのリスナ登録、アラームセット<br>
     */
    private void startPlanner() {
        enabled = true;
        alarmReceiver.registerReceiver();
        // Only WakeUp-type bundles reach onNamedBundle, which then filters further on EventType.
        getDispatcher().registerTypeListener("WakeUp", this, new Handler());
    }

    /**
     * 昨日の報告、アラーム場合。<br>
     */
    class YesterdayAlarmReceiver extends BroadcastReceiver {

        private Context context;
        private PendingIntent pendingIntent;
        private AlarmManager alarmManager;

        public YesterdayAlarmReceiver(Context context) {
            this.context = context;
            this.pendingIntent = null;
            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        public void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("intent.action.emopar.alarm.pedometer.yesterday");
            // Registering sets no alarm; the alarm is scheduled only when a wake-up report is
            // raised.
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        public void unregisterReceiver() {
            this.cancelAlarm();

            context.unregisterReceiver(this);
        }

        public void scheduleAlarm() {
            // Cancelling first means a second qualifying wake-up moves the deadline instead of
            // adding one. Example: a report raised at 07:00 would hide at 10:00, but if it is
            // raised again at 08:00 it hides at 11:00.
            cancelAlarm();

            Intent intent = new Intent("intent.action.emopar.alarm.pedometer.yesterday");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            long time = System.currentTimeMillis();
            // 3時間後
            time += 10800000L;
            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        }

        private void cancelAlarm() {
            if (pendingIntent == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The report is hidden when the alarm arrives, whether or not it was spoken.
            PedometerYesterdayPlanner.this.setPriority(SpeechPriority.INVISIBLE);
        }

    }

    @Override
    public String getAgentName() {
        return "YesterdayStepcount";
    }

    @Override
    public void onResume() {
        super.onResume();
        alarmReceiver = new YesterdayAlarmReceiver(getAppContext());
        dayCounter = new DayCounter(3);

        enabled = PedometerDao.isPedometerEnabled(getAppContext());

        actionReceiver = new YesterdayActionReceiver();
        actionReceiver.registerActions(this.getAppContext());

        if (this.enabled == true) {
            this.startPlanner();

        } else {
            this.setPriority(SpeechPriority.INVISIBLE);
        }

    }

    @Override
    public void onReset() {
        if (this.enabled == true) {
            // Only an enabled planner holds the alarm receiver and the WakeUp listener, so these
            // are unregistered only in that case.
            alarmReceiver.unregisterReceiver();
            getDispatcher().unregisterListener(this);
        }
        actionReceiver.unregisterActions(getAppContext());
        super.onReset();
    }

    /**
     * 歩数計ＯＮＯＦＦを受け取り、アラーム／リスナの登録／削除<br>
     */
    private class YesterdayActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both status branches handle the same two actions, so START always runs startPlanner
            // and STOP always runs stopPlanner.
            if (PedometerDao.getPedometerStatus(context) == 0) {
                if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START")) {
                    startPlanner();
                } else if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP")) {
                    stopPlanner();
                }
            } else {
                if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START")) {
                    startPlanner();
                } else if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP")) {
                    stopPlanner();
                }
            }
        }

        public void registerActions(Context context) {
            IntentFilter filter = new IntentFilter();
            // Both branches subscribe to the same START and STOP actions.
            if (PedometerDao.getPedometerStatus(context) == 0) {
                filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START");
                filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP");
            } else {
                filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START");
                filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP");
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        public void unregisterActions(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

    }

    @Override
    public void onMessage(OutputType outputType) {
        super.onMessage(outputType);
        // Set after the base class handles the message, so a spoken report stays at a low priority
        // rather than hidden until the pending alarm, if any, sets INVISIBLE.
        this.setPriority(SpeechPriority.BACKGROUND);
    }

    @Override
    public void onNamedBundle(String action, Bundle bundle) {
        // A missing EventType reads as -1 and is ignored like any value other than 101.
        int emotionType = bundle.getInt("EventType", -1);
        // イベント種別101以外は、何もしない。
        if (emotionType != 101) {
            return;
        }

        if (!dayCounter.check()) {
            return;
        }
        // If no data is stored for day argument 1, nothing is raised and no alarm is set.
        if (PedometerDao.getPedometerDataForDay(getAppContext(), 1) == null) {
            return;
        }
        // Raised before the alarm is scheduled, so the three-hour countdown starts from the moment
        // the report becomes available.
        this.setPriorityWithValue(SpeechPriority.MIDDLE, 75);

        // アラーム設定
        alarmReceiver.scheduleAlarm();
    }
}
