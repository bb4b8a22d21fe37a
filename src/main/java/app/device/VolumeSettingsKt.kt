/*
 * Reads and writes volume settings. The soft voice flag is kept in AppPreferences, while the
 * relative volume and the media sync flag are kept in a SharedPreferences object the caller passes
 * in. hasRelativeVolume tells an unset relative volume from one stored as 0, since
 * getRelativeVolume returns 0 in both cases.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import settings.AppPreferences

class VolumeSettingsKt {

    companion object {

        /**
         * ソフトウェアボリューム調整の確認
         */
        @JvmStatic
        fun getVolumeLevel(context: Context): Int {
            // Gives a level of 20 when soft voice is on and 100 otherwise, including when the flag
            // was never set.
            if (AppPreferences.getInstance().getBoolean("volume_utility_enable_softvoice", false)) {
                return 20
            }

            return 100
        }

        /**
         * 相対ボリュームの設定値を取得
         */
        @JvmStatic
        fun getRelativeVolume(preferences: SharedPreferences): Int {
            return preferences.getInt("preference_emopa_volume_relative", 0)
        }

        /**
         * 相対ボリュームが設定されているか否かを取得
         */
        @JvmStatic
        fun hasRelativeVolume(preferences: SharedPreferences): Boolean {
            // This checks only whether the key is present, so a stored 0 still counts as set.
            return preferences.contains("preference_emopa_volume_relative")
        }

        /**
         * メディアボリュームと同期するか否かを取得
         */
        @JvmStatic
        fun isMediaVolumeSynced(preferences: SharedPreferences): Boolean {
            // Syncing with the media volume is on when the flag was never written.
            return preferences.getBoolean("preference_emopa_volume_sync_media", true)
        }

        /**
         * 相対ボリュームの設定をクリア
         */
        @JvmStatic
        fun clearRelativeVolume(preferences: SharedPreferences) {
            // After the key is removed, hasRelativeVolume returns false and getRelativeVolume
            // falls back to 0.
            preferences.edit {
                remove("preference_emopa_volume_relative")
            }
        }

        /**
         * メディアボリュームに同期するか否かを設定
         */
        @JvmStatic
        fun setMediaVolumeSynced(preferences: SharedPreferences, synced: Boolean) {
            preferences.edit {
                putBoolean("preference_emopa_volume_sync_media", synced)
            }
        }

        /**
         * ソフトボイスの有効／無効を設定
         */
        @JvmStatic
        fun setSoftVoiceEnabled(enabled: Boolean) {
            AppPreferences.getInstance().putBoolean("volume_utility_enable_softvoice", enabled)
        }
    }
}
