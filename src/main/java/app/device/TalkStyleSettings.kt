/*
 * Keeps the TalkStyle enabled and prepared flags in AppPreferences, keeps the balloon tip flag in
 * the default shared preferences, and maps voice mode numbers. A balloon tip is due only after
 * setTalkStylePrepared(true) and before markBalloonTipShown. Once the tip is marked, it stays
 * hidden for as long as that stored flag is true.
 */
package app.device

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar
import settings.AppPreferences

/**
 * TalkStyleの設定状態を管理するクラス
 */
class TalkStyleSettings {

    companion object {

        /**
         * The enabled getter and setter share this key; it reads as false when nothing is stored.
         */
        private val TALKSTYLE_ENABLE_KEY = "KEY_SPEAK_TALKSTYLE_ENABLE"

        /**
         * TalkStyleの設定が有効かどうかを判定
         */
        @JvmStatic
        fun isTalkStyleEnabled(): Boolean {
            return AppPreferences.getInstance().getBoolean(TALKSTYLE_ENABLE_KEY, false)
        }

        /**
         * TalkStyleの準備（ダウンロード）完了状態
         */
        @JvmStatic
        fun isTalkStylePrepared(): Boolean {
            return AppPreferences.getInstance().getBoolean("KEY_SPEAK_TALKSTYLE_PREPARED", false)
        }

        /**
         * TalkStyleの設定を保存
         */
        @JvmStatic
        fun setTalkStyleEnabled(enabled: Boolean) {
            AppPreferences.getInstance().putBoolean(TALKSTYLE_ENABLE_KEY, enabled)
        }

        @JvmStatic
        fun setTalkStylePrepared(prepared: Boolean) {
            AppPreferences.getInstance().putBoolean("KEY_SPEAK_TALKSTYLE_PREPARED", prepared)
        }

        /**
         * SoTopAPI (SpeechBuilder) が使用可能かどうかを判定
         *
         * @return 使用可能な場合true
         */
        @JvmStatic
        fun isPlannerAvailable(): Boolean {
            // AbstractPlannerの実装に依存
            return AbstractPlannerWithSotopar.isSotoparSupported()
        }

        /**
         * TalkStyle吹き出しを表示すべきかどうかを判定
         * @param context コンテキスト
         * @return 準備済みかつ未表示の場合true
         */
        @JvmStatic
        fun shouldShowBalloonTip(context: Context): Boolean {
            // 1. TalkStyleが準備済みか (isTalkStylePrepared)
            // 2. 今回まだ吹き出しを出していないか (PrefTalkStyleShownBalloonTip == false)

            if (!isTalkStylePrepared()) return false

            // This flag is kept in the default SharedPreferences rather than in AppPreferences, so
            // the two stores must both be set for the tip to show.
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            return !pref.getBoolean("PrefTalkStyleShownBalloonTip", false)
        }

        /**
         * 吹き出しを表示済みとしてマークする
         * @param context コンテキスト
         */
        @JvmStatic
        fun markBalloonTipShown(context: Context) {
            // Calling edit without commit = true applies the change asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit {
                putBoolean("PrefTalkStyleShownBalloonTip", true)
            }
        }

        /**
         * voiceModeを変換
         */
        @JvmStatic
        fun mapVoiceMode(mode: Int): Int {
            // The mapping runs once, so 95 gives 100, not 102. 100 gives 102, and any other value,
            // such as 102, comes back unchanged.
            return when (mode) {
                95 -> 100
                100 -> 102
                else -> mode
            }
        }
    }
}
