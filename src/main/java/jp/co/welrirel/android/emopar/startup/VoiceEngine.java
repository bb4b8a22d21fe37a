/*
 * Base class for voice engines. It holds a context and a listener, with callbacks onError, onReady
 * and onDone, and leaves preparing a scene, speaking, stopping and releasing to subclasses. speak
 * and prepareAndSpeak are built on prepare and speakText. The static isSpeechAllowed check lets
 * speech run unless the ringer is silent or vibrate, and even then when the talk-in-manner-mode
 * preference is on.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;

import app.character.ScenarioConfig;

public abstract class VoiceEngine {
    private Context context;
    private Listener listener;

    public VoiceEngine(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * ボイスの再生が可能な環境かどうかを判定する
     *
     * @param context コンテキスト
     * @return true:再生可能　false:再生不可
     */
    public static boolean isSpeechAllowed(Context context) {
        // Example: a normal ringer gives true without checking the preference; vibrate with the
        // preference off gives false, and with it on gives true.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE
                || isTalkInMannerMode(pref);
    }

    private static boolean isTalkInMannerMode(SharedPreferences pref) {
        return pref.getBoolean("preference_talk_even_in_manner_mode", false);
    }

    protected Context getContext() {
        return context;
    }

    protected Listener getListener() {
        return listener;
    }

    /**
     * 利用可能かどうかを返却します。
     * @return 利用可能な場合:true,利用不可の場合はfalse。
     */
    public boolean isAvailable() {
        // The base always reports true; subclasses may override.
        return true;
    }

    /**
     * シーンの準備を行います。
     * @param scenario シナリオ
     * @param scene シーン
     */
    public abstract void prepare(ScenarioConfig scenario, String scene);

    /**
     * テキストを読み上げます。
     * @param text セリフ
     * @return speakText の結果
     */
    public boolean speak(String text) {
        // Always passes false for squeezedText; callers that need true call speakText directly.
        return speakText(text, false);
    }

    /**
     * シーンの準備を行い、テキストを読み上げます。
     * @param scenario シナリオ
     * @param scene シーン
     * @param text セリフ
     * @return speak の結果
     */
    public boolean prepareAndSpeak(ScenarioConfig scenario, String scene, String text) {
        prepare(scenario, scene);
        return speak(text);
    }

    public void onStart() {
    }

    /**
     * 音声再生を中断します。
     */
    public abstract void stop();

    /**
     * 音声エンジンを切り離します。
     */
    public abstract void release();

    /**
     * 指定したテキストを読み上げます。
     *
     * @param text 読み上げるテキスト
     * @return テキスト読み上げ指示に成功した場合は、true。失敗は、falseを返却
     */
    public abstract boolean speakText(String text, boolean squeezedText);

    public abstract void setVoice(String pitch, String speed);

    /**
     * リスナーを変更します。
     * @param listener リスナー
     */
    public void setListener(Listener listener) {
        // Replaces the listener given to the constructor, and getListener returns the new one from
        // then on.
        this.listener = listener;
    }

    public interface Listener {
        void onError(String utteranceId);

        void onReady();

        void onDone();
    }
}
