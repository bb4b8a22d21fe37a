/*
 * Wraps a one-shot AlarmManager alarm that fires delayMillis after a base time and reports it to
 * an AlarmListener. The object is itself the broadcast receiver, registered non-exported for its
 * own action. pendingIntent marks whether an alarm is armed, and baseTime (0 meaning none)
 * remembers the base. cancel clears both fields, while cancelKeepingBase clears only the alarm, so
 * rescheduleIfPending can later re-arm it for the same base. unregister also cancels.
 */
package jp.co.welrirel.android.emopar.planner.stayingtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 滞在時間プランナー用アラーム時計.
 */
public class StayingTimeAlarm extends BroadcastReceiver {
    /**
     * 本クラスのアラーム通知先.
     */
    public interface AlarmListener {
        /**
         * アラーム発生.
         */
        void onAlarm();
    }

    private Context context;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private AlarmListener listener;
    /**
     * 0 means no base; the alarm is due at baseTime + delayMillis.
     */
    private long baseTime;
    private long delayMillis;

    /**
     * コンストラクタ.
     * @param applicationContext アプリケーション
     * @param listener コールバック
     * @param delayMillis ミリ秒単位の遅延時間
     */
    public StayingTimeAlarm(Context applicationContext, AlarmListener listener, long delayMillis) {
        context = applicationContext;
        alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = null;
        this.listener = listener;
        baseTime = 0;
        this.delayMillis = delayMillis;
    }

    /**
     * アラーム解除.
     * 基準時刻も無効とし、アラーム設定できない状態に戻す
     */
    public void cancel() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
        baseTime = 0;
    }

    /**
     * アラーム設定可能かどうか.
     * @return アラームが未設定（解除中）かつ既に基準時刻が入っていればtrueを返す
     */
    public boolean canSchedule() {
        // Given how the other methods set these fields, this is true only after cancelKeepingBase
        // was called with a positive base.
        return 0 < baseTime && pendingIntent == null;
    }

    /**
     * アラーム解除（基準時刻は維持する）.
     */
    public void cancelKeepingBase() {
        long backup = baseTime;
        cancel();
        baseTime = backup;
    }

    /**
     * レシーバー登録.
     */
    public void register() {
        context.registerReceiver(
            this,
            new IntentFilter(
                "jp.co.welrirel.android.emopar.gripsupporter.planner.stayingtimeplanner.StayingTimeGadget.intent.action.alarm_ring"
            ),
            Context.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * アラームの再設定.
     * 基準時刻を保持しているときに設定可能ならばアラームを設定する.
     * 既にアラーム設定済み、あるいは基準時刻なし、ならば何も行わない.
     */
    public void rescheduleIfPending() {
        if (canSchedule()) {
            scheduleAlarm(baseTime);
        }
    }

    /**
     * アラーム設定.
     * @param baseTime 基準時刻を渡す
     */
    public void scheduleAlarm(long baseTime) {
        // cancel also resets baseTime, which is why the new base is stored only after the alarm is
        // set.
        cancel();

        Intent intent = new Intent("jp.co.welrirel.android.emopar.gripsupporter.planner.stayingtimeplanner.StayingTimeGadget.intent.action.alarm_ring");
        intent.setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // With the planner's 30-minute delay and a base of 10:00, the alarm is due at 10:30; a
        // base more than delayMillis in the past gives a due time already passed.
        alarmManager.set(AlarmManager.RTC, delayMillis + baseTime, pendingIntent);
        this.baseTime = baseTime;
    }

    /**
     * レシーバー解除.
     */
    public void unregister() {
        cancel();
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context receivedContext, Intent intent) {
        // A broadcast arriving after cancel finds pendingIntent null and is ignored; in both cases
        // the alarm and base are cleared before the listener runs, so the listener can schedule
        // again.
        boolean valid = (pendingIntent != null);
        cancel();

        if(valid) {
            listener.onAlarm();
        }
    }

}
