/*
 * Debug speech agent driven by broadcasts from outside the app. onResume registers an exported
 * receiver for the SPEAK and DISPLAY actions. On either action the receiver copies the intent
 * extras into AppPreferences; SPEAK then asks for a speech turn at once through
 * notifySpeakCandidate, while DISPLAY only raises the agent's priority to HIGH. onMessage puts the
 * priority back to INVISIBLE and restores the lock and effect flags, and onReset unregisters the
 * receiver, so onReset must follow a matching onResume.
 */
package jp.co.welrirel.android.emopar.debug.broadcast;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.util.DebugLog;

import settings.AppPreferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * ブロードキャストによる発話トリガ・発話内容差し替えのデバッグ用プランナ。
 * 外部からのブロードキャストを受け取り、各パラメータをpreferenceに設定する。
 * 1. 発話内容を Intent の Extra からセットする
 * 2. ACTION_EMOPAR_SPEAK で発話させる。ACTION_EMOPAR_DISPLAY では優先度を上げる。
 */
public class BroadcastSpeakPlanner extends AbstractSpeechAgent {
    /**
     * 任意のタイミングで発話させるための Intent Action。
     */
    public static final String ACTION_EMOPAR_SPEAK = "jp.co.welrirel.android.emopar.debug.broadcast.ACTION_EMOPAR_SPEAK";
    /**
     * Intent に指定する Extra のキー。
     * ロック画面を無視するかどうかを Boolean で指定する。
     */
    public static final String KEY_EXTRA_IGNORE_SCREEN_LOCKED = "jp.co.welrirel.android.emopar.debug.broadcast.IGNORE_SCREEN_LOCK";
    /**
     * Intent に指定する Extra のキー。
     * 発話文字列を指定する。
     */
    public static final String KEY_EXTRA_SPEECH_STRING = "jp.co.welrirel.android.emopar.debug.broadcast.CONTENT_SPEAK";
    /**
     * Intent に指定する Extra のキー。
     * 発話エモーションを指定する。
     */
    public static final String KEY_EXTRA_SPEECH_EMO = "jp.co.welrirel.android.emopar.debug.broadcast.CONTENT_SPEAK_EMO";
    /**
     * Intent に指定する Extra のキー。
     * 画面表示文字列を指定する。
     */
    public static final String KEY_EXTRA_DISPLAY_STRING = "jp.co.welrirel.android.emopar.debug.broadcast.CONTENT_DISPLAY";
    /**
     * Intent に指定する Extra のキー。
     * 画面表示エモーションを指定する。
     */
    public static final String KEY_EXTRA_DISPLAY_EMO = "jp.co.welrirel.android.emopar.debug.broadcast.CONTENT_DISPLAY_EMO";
    /**
     * Intent に指定する Extra のキー。
     * 表示エフェクトの有効/無効を指定する。
     */
    public static final String KEY_EXTRA_ENABLE_EFFECT = "jp.co.welrirel.android.emopar.debug.broadcast.ENABLE_EFFECT";


    /**
     * 表示のための Intent Action。
     */
    public static final String ACTION_EMOPAR_DISPLAY = "jp.co.welrirel.android.emopar.debug.broadcast.ACTION_EMOPAR_DISPLAY";

    /**
     * エージェント名。
     */
    @Override
    public String getAgentName() {
        return "BroadcastDebug";
    }

    /**
     * Kept in a final field so the same instance is passed to registerReceiver and
     * unregisterReceiver, since Android matches receivers by instance when unregistering.
     */
    private final BroadcastReceiver speakReceiver = new BroadcastReceiver() {
        // Writes each value under its own preference key and the whole Bundle under one store key.
        // A missing string extra is stored as null, a missing lock flag as false and a missing
        // effect flag as true, so a broadcast that sets only the speech text turns the effect back
        // on.
        private void storeDebugExtras(Bundle extras) {
            AppPreferences pref = AppPreferences.getInstance();
            // Extra から発話・表示の内容を取得する。
            String speech = extras.getString(KEY_EXTRA_SPEECH_STRING);
            String speechEmo = extras.getString(KEY_EXTRA_SPEECH_EMO);
            String display = extras.getString(KEY_EXTRA_DISPLAY_STRING);
            String displayEmo = extras.getString(KEY_EXTRA_DISPLAY_EMO);
            boolean force = extras.getBoolean(KEY_EXTRA_IGNORE_SCREEN_LOCKED);
            boolean effectEnabled = extras.getBoolean(KEY_EXTRA_ENABLE_EFFECT, true);
            // 受信Extrasをそのまま preference に保持しておく。
            pref.putBundle("jp.co.welrirel.android.emopar.debug.broadcast.EXTRA_STORE_KEY", extras);
            // 取得した内容を preference に保持しておく。
            pref.putString("DEBUG_SPEECH", speech);
            pref.putString("DEBUG_SPEECH_EMO", speechEmo);
            pref.putString("DEBUG_DISPLAY_STRING", display);
            pref.putString("DEBUG_DISPLAY_STRING_EMO", displayEmo);
            pref.putBoolean(KEY_EXTRA_IGNORE_SCREEN_LOCKED, force);
            pref.putBoolean("KeyEnableDisplayEffect", effectEnabled);

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("BroadcastSpeakPlanner", "receive Intent");
            String action = intent.getAction();
            // Any other action returns before preferences or priority change.
            if (!ACTION_EMOPAR_SPEAK.equals(action) && !ACTION_EMOPAR_DISPLAY.equals(action)) {
                return;
            }
            DebugLog.d("BroadcastSpeakPlanner", "set variables");
            // 受信した内容を preference に保持しておく。
            Bundle extras = intent.getExtras();
            // A broadcast with no extras leaves the values stored by an earlier broadcast in place
            // and still triggers speech or the priority change.
            if (extras != null) {
                storeDebugExtras(extras);
            }
            if (ACTION_EMOPAR_SPEAK.equals(action)) {
                DebugLog.d("BroadcastSpeakPlanner", "start Speak");
                notifySpeakCandidate();
            } else {
                // DISPLAY does not notify; the raised priority stays until onMessage resets it to
                // INVISIBLE.
                setPriority(SpeechPriority.HIGH);
            }
        }
    };

    /**
     * 初期化時。
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("BroadcastSpeakPlanner", "onCreate");
        // ブロードキャスト送信を受け付けるよう、ReceiverにActionを登録する。
        IntentFilter intent = new IntentFilter();
        intent.addAction(ACTION_EMOPAR_SPEAK);
        intent.addAction(ACTION_EMOPAR_DISPLAY);
        // RECEIVER_EXPORTED lets broadcasts sent from outside this app reach the receiver.
        getAppContext().registerReceiver(speakReceiver, intent, Context.RECEIVER_EXPORTED);
    }

    /**
     * エージェントが終了処理をするとき。
     */
    @Override
    public void onReset() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the pairing with onResume.
        getAppContext().unregisterReceiver(speakReceiver);
        super.onReset();
    }

    /**
     * メッセージ送信通知時に呼び出される。
     */
    @Override
    public void onMessage(final OutputType type) {
        super.onMessage(type);
        // プランナプライオリティの初期化を行う。
        setPriority(SpeechPriority.INVISIBLE);
        // 発話に使ったパラメータを初期値に戻す。
        AppPreferences pref = AppPreferences.getInstance();
        // Only these two flags are reset; the speech and display strings and the stored Bundle
        // stay in preferences.
        pref.putBoolean(KEY_EXTRA_IGNORE_SCREEN_LOCKED, false);
        pref.putBoolean("KeyEnableDisplayEffect", true);
    }
}
