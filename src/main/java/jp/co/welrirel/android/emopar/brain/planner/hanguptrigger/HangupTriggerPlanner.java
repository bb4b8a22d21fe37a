/*
 * Times each phone call from call-state callbacks. Once a call ends, it waits for the proximity
 * sensor to report that the phone has moved away, then saves the talk time and offers to speak.
 * onIdText records the start on entering OFFHOOK; on OFFHOOK to IDLE it computes talkSeconds,
 * starts the sensor and schedules its stop 30 seconds later. A positive distance sends message 2,
 * and the handler saves the time 3 seconds after that. The save sends message 1, which calls
 * notifySpeakCandidate.
 */
package jp.co.welrirel.android.emopar.brain.planner.hanguptrigger;

import app.environment.listener.IdTextListener;
import app.model.AbstractSpeechAgent;
import app.sensor.ProximitySensorHelper;
import app.util.DebugLog;
import settings.AppPreferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

/**
 * 通話時間を計測し、通話終了後に近接センサーが離れたら通話時間を保存するPlanner.
 */
public class HangupTriggerPlanner extends AbstractSpeechAgent implements IdTextListener {

    private static final long postDelayMillis = TimeUnit.SECONDS.toMillis(3);
    private static final long resetDelayMillis = TimeUnit.SECONDS.toMillis(30);

    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * -1 means no call is being timed; the end branch needs a positive value, so an IDLE without a
     * timed start is ignored.
     */
    private long callStartMillis = -1;
    /**
     * Stays -1 until a call ends; a call shorter than one second gives 0, which saveTalkTime also
     * skips.
     */
    private long talkSeconds = -1;
    private ProximityTrigger proximityTrigger;

    /**
     * Bound to the looper of the thread that builds the planner, so messages, delayed saves and
     * sensor stops all run on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            DebugLog.debugLog("HangupTriggerPlanner", "msg.what:" + msg.what);

            switch (msg.what) {
                // 1: 通話時間の保存完了、2: 近接センサーが離れた
                case 1:
                    notifySpeakCandidate();
                    return;

                case 2:
                    handler.postDelayed(() -> saveTalkTime(), postDelayMillis);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void saveTalkTime() {
        if (talkSeconds > 0) {
            AppPreferences prefs = AppPreferences.getInstance();
            // The cast applies before the division; 125 seconds gives 2 minutes and 5 seconds.
            int minutes = (int) talkSeconds / 60;
            int seconds = (int) talkSeconds % 60;
            prefs.putInt("HangupTriggerTalkTime", minutes);
            prefs.putString("HangupTriggerTalkTimeMinutes", String.valueOf(minutes));
            prefs.putString("HangupTriggerTalkTimeSeconds", String.valueOf(seconds));
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public String getAgentName() {
        return "HangupTrigger";
    }

    @Override
    public void onResume() {
        super.onResume();

        getDispatcher().registerListener(this, new Handler(Looper.myLooper()));

        // A new trigger and sensor helper are created on each resume, and they post message 2 to
        // the shared handler.
        proximityTrigger = new ProximityTrigger(getAppContext(), handler, 2);
    }

    @Override
    public void onReset() {
        super.onReset();
        getDispatcher().unregisterListener(this);
        // Null-checked because onReset may run before any onResume has created the trigger.
        stopProximity();
    }

    @Override
    public void onIdText(int state, String number) {
        DebugLog.debugLog("HangupTriggerPlanner", "onCallTriggerChanged state:"+ state + " name:" + number);

        // Only the transition into OFFHOOK starts timing, so repeated OFFHOOK callbacks keep the
        // first start time.
        if (callState != TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // 通話開始
            callStartMillis = System.currentTimeMillis();
        } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE && callStartMillis > 0) {
            // 通話終了
            long endMillis = System.currentTimeMillis();
            talkSeconds = (endMillis - callStartMillis) / 1000;
            callStartMillis = -1;
            proximityTrigger.startSensor();
            // 一定時間後プロキシミティーセンサの待受を終了する
            handler.postDelayed(() -> stopProximity(), resetDelayMillis);
        }
        callState = state;
    }

    private void stopProximity() {
        if (proximityTrigger != null) {
            proximityTrigger.stopSensor();
        }
    }

    private class ProximityTrigger implements ProximitySensorHelper.ProximityListener {

        ProximitySensorHelper sensor;
        Handler handler;
        int messageWhat;

        ProximityTrigger(Context context, Handler handler, int messageWhat) {
            sensor = new ProximitySensorHelper(context, handler);
            sensor.addListener(this);
            this.handler = handler;
            this.messageWhat = messageWhat;
        }

        private void stopSensorOnce() {
            sensor.unregister();
        }

        @Override
        public void onDistanceChanged(float distance) {
            DebugLog.debugLog("HangupTriggerPlanner", "onProximityChanged value:" + distance);
            // Any reading above zero counts as the phone no longer being near; message 2 is queued
            // before the unregister posted next.
            if (distance > 0.0f) {
                handler.sendEmptyMessage(messageWhat);
                handler.post(()-> stopSensorOnce());
            }
        }

        void startSensor() {
            sensor.register();
        }

        void stopSensor() {
            sensor.unregister();
        }
    }
}
