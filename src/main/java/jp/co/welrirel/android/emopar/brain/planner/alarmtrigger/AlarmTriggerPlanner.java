/*
 * Runs repeated speech notifications while the alarm stream is playing. onEnd sets the running
 * flag and stores a timestamp. If a dock is connected, it also requests a device search at once,
 * then posts the first notification 5 s later. Each handler notification first bumps a stored
 * count, then offers a speech candidate only if the alarm volume checks pass. While running, every
 * SPEECH_DONE posts another notification 5 s later. onBegin clears the flag, cancels pending work
 * and stops the search 200 ms later.
 */
package jp.co.welrirel.android.emopar.brain.planner.alarmtrigger;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.environment.listener.BeginEndListener;
import app.util.DebugLog;
import app.valvavio.ValvaVioCommands;
import dock.DockAvailability;
import jp.co.welrirel.android.emopar.upload.MannerModeHelper;
import jp.co.welrirel.android.systemwrapper.AudioStreamUtil;
import settings.AppPreferences;

/**
 * アラームの発火を通知する
 */
public class AlarmTriggerPlanner extends AbstractSpeechAgent implements BeginEndListener {

    /** 通知までの待ち時間 (5秒) */
    private static final long alarmTimeoutMillis =
            TimeUnit.SECONDS.toMillis(5);

    /**
     * Becomes true in onEnd and false in onBegin. onEvent checks it, so a SPEECH_DONE after
     * onBegin cannot restart the notification chain.
     */
    private boolean isRunning = false;

    /**
     * Message codes are 1 for the first notification, 2 for a repeat, 3 to start a search and 4 to
     * stop it. The handler runs them on the looper of the thread that built this object.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            DebugLog.debugLog("AlarmTriggerPlanner",
                    "mHandler#handleMessage(" + msg.what + ")");

            AppPreferences prefs = AppPreferences.getInstance();

            switch (msg.what) {
                // Resets the count to 1 on every new cycle, whatever value the previous cycle
                // left.
                case 1:
                    // 初回の通知: 通知カウントを1にする
                    prefs.putInt("KeyAlarmTriggerNotifyCount", 1);
                    // The count is written before this check, so it still advances when the
                    // notification is suppressed.
                    if (canNotifyAlarm()) {
                        notifySpeakCandidate();
                    }
                    break;

                // After the first notification, each finished speech raises the count to 2, then
                // 3, and so on.
                case 2:
                    // 発話終了から一定時間後: 通知カウントを1つ足して再度通知
                    prefs.putInt("KeyAlarmTriggerNotifyCount",
                            prefs.getInt("KeyAlarmTriggerNotifyCount", 0) + 1);
                    if (canNotifyAlarm()) {
                        notifySpeakCandidate();
                    }
                    break;

                case 3:
                    // デバイスの探索開始
                    ValvaVioCommands.startSearch(getDispatcher(), "AlarmTrigger");
                    break;

                case 4:
                    // デバイスの探索停止
                    ValvaVioCommands.stopSearch(getDispatcher(), "AlarmTrigger");
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * アラームを通知できる状態か確認する
     *
     * @return アラーム音量が0より大きく、アラームが鳴動中で、音量設定が有効なら true
     */
    private boolean canNotifyAlarm() {
        AudioManager audioManager = (AudioManager) getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the check fails and nothing is spoken.
        if (audioManager == null) {
            return false;
        }

        final int alarmVol =
                audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        final boolean isAlarmActive =
                AudioStreamUtil.isStreamActive(AudioManager.STREAM_ALARM, 0);

        DebugLog.debugLog("AlarmTriggerPlanner", "alarmVol=" + alarmVol
                + ", isAlarmActive=" + isAlarmActive);

        // All three must hold. For example, volume 4 with an active stream still yields false if
        // applyVolumeSetting returns 0.
        return alarmVol > 0
                && isAlarmActive
                && MannerModeHelper.applyVolumeSetting(getAppContext()) > 0;
    }

    @Override
    public void onBegin() {
        isRunning = false;
        // Removing codes 1 to 3 drops any pending notification or search start. The stop-search
        // message is still always posted.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(4, 200);
    }

    @Override
    public String getAgentName() {
        return "AlarmTrigger";
    }

    @Override
    public void onEnd() {
        // Set before any message is posted, so the SPEECH_DONE from the first notification already
        // schedules a repeat.
        isRunning = true;
        AppPreferences.getInstance().putLong("KeyAlarmTriggerTimestamp",
                System.currentTimeMillis());

        // ドック接続中なら探索開始を依頼
        if (DockAvailability.isConnected(getAppContext())) {
            // The search request is sent immediately, well before the delayed first notification.
            handler.sendEmptyMessage(3);
        }
        handler.sendEmptyMessageDelayed(1, alarmTimeoutMillis);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerListener(this, new Handler(Looper.myLooper()));
    }

    @Override
    public void onReset() {
        super.onReset();
        getDispatcher().unregisterListener(this);
    }

    @Override
    public void onEvent(DialogueEvent event, String message) {
        if (event == DialogueEvent.SPEECH_DONE && isRunning) {
            DebugLog.debugLog("AlarmTriggerPlanner",
                    "onNotifyAction() finished speaking.");
            // Each qualifying event posts its own delayed message, and earlier ones are left
            // queued.
            handler.sendEmptyMessageDelayed(2, alarmTimeoutMillis);
        }
    }
}
