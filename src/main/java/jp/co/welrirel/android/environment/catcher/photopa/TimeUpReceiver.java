/*
 * Daily 2:00 alarm for the Photopa flow: start registers this receiver for a package-only TIME_UP
 * broadcast and schedules a wake-up alarm. When it fires, the previous day's photos are collected,
 * passed to the catcher, and the catcher is switched to a new ScreenOffTask. stop cancels any
 * pending alarm and unregisters; start must run first since it also obtains the AlarmManager.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.device2.Logger2;
import app.util.AlarmScheduler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * TIME_UP アラームの受信クラス
 */
class TimeUpReceiver extends BroadcastReceiver {
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private PhotopaCatcher catcher;

    TimeUpReceiver(PhotopaCatcher catcher) {
        this.catcher = catcher;
    }

    /**
     * TIME_UPアラームをセットする
     */
    private void setTimeUpAlarm(Context ctx) {
        // 再度来るならキャンセルする
        cancelAlarm();

        // アラーム発火時に起動するインテントを作成
        Intent intent = new Intent("jp.co.welrirel.android.environment.catcher.photopa.TIME_UP");
        intent.setPackage(ctx.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // 次の2:00を指定
        Calendar cal = Calendar.getInstance();
        // Example: at 01:30 the alarm is today at 02:00; at 02:00 or 14:00 it moves to tomorrow at
        // 02:00.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 2) cal.add(Calendar.DAY_OF_MONTH, 1); // 翌日
        cal.set(Calendar.HOUR_OF_DAY, 2);
        cal.set(Calendar.MINUTE, 0);
        long triggerTime = cal.getTimeInMillis();

        // アラームをセット
        Logger2.debug("TimeUpReceiver", "setTimeUpAlarm:" + triggerTime);
        AlarmScheduler.schedule(alarmManager, AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }

    /**
     * アラームをキャンセルする
     */
    private void cancelAlarm() {
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * 開始する
     */
    void start(Context con) {
        alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.environment.catcher.photopa.TIME_UP");
        con.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);

        setTimeUpAlarm(con);
    }

    /**
     * 停止する
     */
    void stop(Context con) {
        cancelAlarm();

        con.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        // Intentはもう再利用されない
        alarmIntent = null;

        // 期間内の写真を集める
        ArrayList items = PhotopaUtil.collectRecentPhotos(con);

        // コールバック
        catcher.onTimeUpCollect(items);

        // スクリーンをOFFすると起動するように
        ScreenOffTask rtOnScreen = new ScreenOffTask(con, catcher);
        catcher.changeState(rtOnScreen);

    }
}
