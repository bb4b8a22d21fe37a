/*
 * Turns incoming-call state changes into repeated spoken notifications. onIdText stores each
 * state. On ringing it saves the caller name, requests a device search when docked, and posts the
 * first notification after ringDelayMillis. Any other state cancels pending notifications and the
 * search start, then sends stop-search at once. Each notification increments a stored count and
 * speaks only when canNotifyCall passes. A SPEECH_DONE during ringing schedules another
 * notification talkTimeoutMillis later.
 */
package jp.co.welrirel.android.emopar.brain.planner.calltrigger;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.environment.listener.IdTextListener;
import app.util.DebugLog;
import app.device.CarrierUtility;
import dock.DockAvailability;
import jp.co.welrirel.android.emopar.upload.MannerModeHelper;
import jp.co.welrirel.android.systemwrapper.AudioStreamUtil;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.PhoneMotionSettings;
import app.valvavio.ValvaVioCommands;
import settings.AppPreferences;

/**
 * 着信通知を発火するプランナー
 * 通知後、データをプリファレンスに保存する
 */
public class CallTriggerPlanner extends AbstractSpeechAgent
        implements IdTextListener {

    /** 発話終了から再通知までの待ち時間 */
    private static final long talkTimeoutMillis =
            TimeUnit.SECONDS.toMillis(5);
    /** 着信検出から通知までの待ち時間（バージョン5は6.5秒、それ以外は5秒） */
    private static final long ringDelayMillis = (long) ( 1 *
            (EditionUtility.getVersion() == 5 ? 6.5f : 5.0f) * 1000);

    // 着信時
    private static final int CALL_STATE_RINGING = 1;

    /**
     * Holds the last state passed to onIdText. onEvent compares it with
     * TelephonyManager.CALL_STATE_RINGING, which has the same value 1 as the local ringing
     * constant.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Message codes are 1 for the first notification, 2 for a repeat, 3 to start a search and 4 to
     * stop it.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AppPreferences prefs = AppPreferences.getInstance();

            switch (msg.what) {
                case 1:
                    // 初回の通知: 通知カウントを1にする
                    prefs.putInt("CallTriggerTalkCount", 1);
                    if (canNotifyCall()) {
                        notifySpeakCandidate();
                    }
                    break;

                case 2:
                    // 発話終了から一定時間後: 通知カウントを1つ足して再度通知
                    prefs.putInt("CallTriggerTalkCount",
                            prefs.getInt("CallTriggerTalkCount", 0) + 1);

                    if (canNotifyCall()) {
                        notifySpeakCandidate();
                    }
                    break;

                case 3:
                    // デバイスの探索開始
                    ValvaVioCommands.startSearch(getDispatcher(), "CallTrigger");
                    break;

                case 4:
                    // デバイスの探索停止
                    ValvaVioCommands.stopSearch(getDispatcher(), "CallTrigger");
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * 通知すべきか否かを判断する。
     * @return 通知できる状態ならtrue。
     */
    private boolean canNotifyCall() {
        // A true isPartialOn() suppresses the notification before any audio query.
        if (isPartialOn()) {
            return false;
        }

        // 着信音が鳴動していなかったり、着信音量が0だったりした場合には通知しない
        boolean bRet = false;
        AudioManager audioManager = (AudioManager) getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (null != audioManager) {
            final int ringerVol =
                    audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // The three nested checks must all pass. For example, ring volume 5 with an active
            // ring stream still fails if applyVolumeSetting returns 0 or less.
            if (0 < ringerVol) {
                if (AudioStreamUtil.isStreamActive(AudioManager.STREAM_RING, 0)) {
                    int valueGet = MannerModeHelper.applyVolumeSetting(getAppContext());
                    if (valueGet > 0) {
                        bRet = true;
                    }
                }
            }
        }

        return bRet;
    }

    @Override
    public void onIdText(int state, String name) {
        DebugLog.debugLog("CallTriggerPlanner", "onCallTriggerChanged state:"
                + state + " name:" + name);
        AppPreferences prefs = AppPreferences.getInstance();
        // Stored before the switch, so a non-ringing state immediately stops onEvent from
        // scheduling repeats.
        callState = state;
        switch (state) {
            // Only the value 1 starts a notification cycle. Any other state, including idle, falls
            // to the cancel branch.
            case CALL_STATE_RINGING:
                // 名前表示の設定が有効でなければ名前を保存しない
                if (CarrierUtility.isCarrierModel()
                        && PhoneMotionSettings.getDocomoPhoneMotionSetting(
                        getAppContext(),
                        "hide_name_status") != 1) {
                    // A carrier model whose hide_name_status setting is not 1 gets a null name.
                    // Other cases store the name as given.
                    prefs.putString("CallTriggerCallerName", null);
                } else {
                    prefs.putString("CallTriggerCallerName", name);
                }

                // ドック接続中なら探索開始を依頼
                if (DockAvailability.isConnected(getAppContext())) {
                    handler.sendEmptyMessage(3);
                }

                // 着信通知
                handler.sendEmptyMessageDelayed(1, ringDelayMillis);
                break;

            default:
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);

                // Sent immediately, unlike the cancelled messages, so the search stops even if the
                // start message had already run.
                handler.sendEmptyMessage(4);
                break;
        }
    }

    @Override
    public String getAgentName() {
        return "CallTrigger";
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
        // 着信鳴動中の場合のみ、再通知タイマーを起動する
        if (event == DialogueEvent.SPEECH_DONE
                && callState == TelephonyManager.CALL_STATE_RINGING) {
            DebugLog.debugLog("CallTriggerPlanner",
                    "onNotifyAction() finished speaking.");
            // Reached only while the stored state is ringing; otherwise finished speech triggers
            // nothing.
            handler.sendEmptyMessageDelayed(2, talkTimeoutMillis);
        }
    }
}
