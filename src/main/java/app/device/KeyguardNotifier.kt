/*
 * Tells a fixed receiver class in com.android.systemui about the feature's state through an
 * explicit broadcast. notifyKeyguardStateChanged is the static entry and delegates to
 * notifyStateChanged, which reads flags from the given PreferenceStore and sends two 0/1 extras.
 */
package app.device

import android.content.Context
import android.content.Intent
import app.settings.PreferenceStore
import app.util.DebugLog.debugLog

/**
 * キーガードへの通知
 */
class KeyguardNotifier {

    companion object {

        @JvmStatic
        fun notifyKeyguardStateChanged(context: Context?, prefMgr: PreferenceStore) {
            notifyStateChanged(context, prefMgr)
        }

        /**
         * キーガードへの状態変更通知
         */
        fun notifyStateChanged(context: Context?, prefMgr: PreferenceStore) {
            debugLog("KeyguardUtility", "notifyStateChangedToKeyguard()")

            var emopaEnable = prefMgr.isEmoparEnabled
            // The stored flag is copied before any override and sent as EmoparEnableReal, so the
            // receiver can tell the stored choice from the effective one.
            val emopaEnableReal = emopaEnable

            // 制限中の場合はemopa停止状態に上書き
            if (emopaEnable && prefMgr.isEmoparAvailable) {
                emopaEnable = false
            }

            // 一時停止チェック
            if (context != null && isPackageSuspended(context)) {
                // 一時停止中の場合は上書きする
                emopaEnable = false
            }

            // EmoparEnable is 1 only when the stored flag is on, isEmoparAvailable is false and
            // the package is not suspended. With a null context, the suspension check is skipped
            // and nothing is sent.
            val intent = Intent("jp.co.welrirel.android.emopa.action.EMOPA_STATE_CHANGED")
                    .setClassName("com.android.systemui",
                            "com.android.systemui.statusbar.phone.EmoparBroadcastReceiver")
                    .putExtra("EmoparEnable", if (emopaEnable) 1 else 0)
                    .putExtra("EmoparEnableReal", if (emopaEnableReal) 1 else 0)

            context?.sendBroadcast(intent)
        }
    }
}
