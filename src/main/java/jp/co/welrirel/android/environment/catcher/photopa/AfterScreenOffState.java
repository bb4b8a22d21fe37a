/*
 * Waits one minute after the screen turns off, then moves the catcher to BatteryCheckState.
 * start() registers a PhotopaRegistrar, then this class's own receiver for the DETECT_OBJECT2
 * broadcast, then a one-shot alarm that sends that broadcast, and then starts a TimeUpReceiver.
 * stop() releases them in exactly the reverse order. The alarm intent is the state shared between
 * the alarm code and the receiver.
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

class AfterScreenOffState extends PhotopaTask {


    private TimeUpReceiver processState;
    private PhotopaRegistrar ocrState;
    private DetectAlarmReceiver detectReceiver;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    AfterScreenOffState(Context context, PhotopaCatcher catcher) {
        super(context, catcher);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void scheduleAlarm() {
        // A second call while an alarm is pending does nothing, so alarms never stack; the field
        // is cleared when the alarm fires and in stop().
        if (alarmIntent != null) return;
        Intent intent = new Intent("jp.co.welrirel.android.environment.catcher.photopa.DETECT_OBJECT2");
        // Limiting the intent to this package matches the RECEIVER_NOT_EXPORTED registration
        // below.
        intent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // 60000 ms is one minute of wall-clock time from now.
        long triggerTime = System.currentTimeMillis() + 60000L;
        Logger2.debug("AfterScreeOffState", "setProcessStartAlarm:" + triggerTime);
        AlarmScheduler.schedule(alarmManager, 0, triggerTime, alarmIntent);
    }



    @Override
    void start() {
        ocrState = new PhotopaRegistrar(catcher);
        ocrState.register(context);
        detectReceiver = new DetectAlarmReceiver();
        detectReceiver.register(context);
        scheduleAlarm();
        processState = new TimeUpReceiver(catcher);
        processState.start(context);
    }

    @Override
    void stop() {
        if (processState != null) {
            processState.stop(context);
            processState = null;
        }
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        if (detectReceiver != null) {
            detectReceiver.unregister(context);
            detectReceiver = null;
        }
        if (ocrState != null) {
            ocrState.unregister(context);
            ocrState = null;
        }
    }

    private class DetectAlarmReceiver extends BroadcastReceiver {
        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.environment.catcher.photopa.DETECT_OBJECT2");
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first because changeState calls stop() on this state, and the alarm it would
            // cancel has already fired.
            alarmIntent = null;
            catcher.changeState(new BatteryCheckState(AfterScreenOffState.this.context, catcher));
        }
    }
}
