package jp.co.welrirel.android.emopar.startup;

import android.content.Context;

public abstract class EngineFactory {

    /**
     * ボイスエンジンを生成します。
     * @param context コンテキスト
     * @param listener リスナー
     * @return ボイスエンジン
     */
    public static VoiceEngine create(Context context, VoiceEngine.Listener listener) {
        // Always creates StartupHvmlSpeaker with the application context, so the engine holds no
        // reference to the caller's activity.
        return new StartupHvmlSpeaker(context.getApplicationContext(), listener);
    }
}
