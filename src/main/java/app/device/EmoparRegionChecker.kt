/*
 * Decides whether the feature must be turned off by comparing the system property ro.oem.key1 with
 * a fixed set of two region names. isRegionDisabled is the static entry for Java callers and
 * delegates to checkRegionDisabled.
 */
package app.device

import app.util.DebugLog.debugLog
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader

/**
 * EMOPAを無効にする地域の判定用クラス
 *
 */
class EmoparRegionChecker {

    companion object {

        /**
         * EMOPAを無効にする地域かどうかを判定する
         * @param logTag ログ出力用タグ
         * @return EMOPAが無効な場合 true
         */
        @JvmStatic
        fun isRegionDisabled(logTag: String): Boolean {
            return checkRegionDisabled(logTag)
        }

        fun checkRegionDisabled(dbgtag: String): Boolean {
            // REGION code ID
            val regionNames = setOf("Indonesia", "Taiwan")

            // REGION code
            val prop = SystemPropertyReader.getString("ro.oem.key1")
            // The match is exact and case-sensitive; any other value gives false and logs nothing.
            val ret = regionNames.contains(prop)

            if (ret == true) {
                debugLog("KittingChecker", "EMOPA will be disabled ($dbgtag)")
            }
            return ret
        }
    }
}
