/*
 * Translates incoming broadcast action strings into local action names that share one prefix. The
 * sources are device-specific actions and several framework actions. INTENT_MAP is the lookup from
 * a received action to its local name. The nested Intent companion defines those local names, and
 * Pedometer nests three more. Callers look up a received action in INTENT_MAP and get null when it
 * is not listed.
 */
package jp.co.welrirel.android.environment.db.contact

class BroadcastRepeater {

    companion object {

        const val LISTENER_TYPE = "BroadcastRepeater"

        /**
         * These private action strings serve only as INTENT_MAP keys.
         */
        private const val ACTION_KEYGUARD_CHANGED_GADGET = "jp.co.welrirel.android.keyguard.action.ACTION_KEYGUARD_CHANGED_GADGET"
        private const val NONORDERED_SCREEN_ON = "jp.co.welrirel.android.intent.action.NONORDERED_SCREEN_ON"
        private const val NONORDERED_SCREEN_OFF = "jp.co.welrirel.android.intent.action.NONORDERED_SCREEN_OFF"
        private const val DOCOMOLOCK_STATE_CHANGED = "jp.co.welrirel.android.keyguard.action.DOCOMOLOCK_STATE_CHANGED"
        private const val WELCOMESHEET_STATE_CHANGED = "jp.co.welrirel.android.keyguard.action.WELCOMESHEET_STATE_CHANGED"

        /**
         * Each key is the action as received and each value is the local action to use instead.
         * All 15 keys are distinct; if a key were repeated, mapOf would keep the last pair. Inside
         * this file the bare name Intent means the nested class below, so framework actions must
         * be written as android.content.Intent, while unqualified Intent.* values are local names.
         */
        val INTENT_MAP: Map<String, String> = mapOf(
            NONORDERED_SCREEN_OFF to Intent.ACTION_NONORDERED_SCREEN_OFF,
            NONORDERED_SCREEN_ON to Intent.ACTION_NONORDERED_SCREEN_ON,
            DOCOMOLOCK_STATE_CHANGED to Intent.DOCOMOLOCK_STATE_CHANGED,
            WELCOMESHEET_STATE_CHANGED to Intent.WELCOMESHEET_STATE_CHANGED,
            ACTION_KEYGUARD_CHANGED_GADGET to Intent.ACTION_KEYGUARD_CHANGED_GADGET,
            "jp.co.welrirel.android.pedometer.ACTION_START" to Intent.Pedometer.ACTION_START,
            "jp.co.welrirel.android.pedometer.ACTION_STOP" to Intent.Pedometer.ACTION_STOP,
            "jp.co.welrirel.android.settings.pedometersetting.ACTION_RESETTIME_CHANGED" to Intent.Pedometer.ACTION_RESETTIME_CHANGED,
            android.content.Intent.ACTION_SCREEN_OFF to Intent.ACTION_SCREEN_OFF,
            android.content.Intent.ACTION_SCREEN_ON to Intent.ACTION_SCREEN_ON,
            android.content.Intent.ACTION_USER_PRESENT to Intent.ACTION_USER_PRESENT,
            android.content.Intent.ACTION_TIMEZONE_CHANGED to Intent.ACTION_TIMEZONE_CHANGED,
            android.content.Intent.ACTION_TIME_CHANGED to Intent.ACTION_TIME_CHANGED,
            android.content.Intent.ACTION_DATE_CHANGED to Intent.ACTION_DATE_CHANGED,
            android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS to Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
        )
    }

    /**
     * The nested class shadows android.content.Intent within this file. Its constants all start
     * with INTENT_PREFIX, except the Pedometer ones.
     */
    class Intent {

        companion object {

            /**
             * For example, ACTION_SCREEN_ON below becomes
             * "jp.co.welrirel.android.emopa.action.local.SCREEN_ON". Some suffixes keep "ACTION_"
             * (ACTION_TIMEZONE_CHANGED) and others drop it (SCREEN_ON), so a value cannot be
             * derived from its constant's name alone.
             */
            private const val INTENT_PREFIX = "jp.co.welrirel.android.emopa.action.local."

            /**
             * ☆ACTION_NONORDERED_SCREEN_ON.
             * 画面表示状態へ移行の契機.
             */
            const val ACTION_NONORDERED_SCREEN_ON = "${INTENT_PREFIX}NONORDERED_SCREEN_ON"

            /**
             * ☆ACTION_NONORDERED_SCREEN_OFF.
             * 画面スリープ状態へ移行の契機.
             */
            const val ACTION_NONORDERED_SCREEN_OFF = "${INTENT_PREFIX}NONORDERED_SCREEN_OFF"

            /**
             * ロック状態変更.
             */
            const val DOCOMOLOCK_STATE_CHANGED = "${INTENT_PREFIX}DOCOMOLOCK_STATE_CHANGED"

            /**
             * ウェルカムシート状態変更.
             */
            const val WELCOMESHEET_STATE_CHANGED = "${INTENT_PREFIX}WELCOMESHEET_STATE_CHANGED"

            /**
             * キーガードのガジェット状態変更.
             */
            const val ACTION_KEYGUARD_CHANGED_GADGET = "${INTENT_PREFIX}ACTION_KEYGUARD_CHANGED_GADGET"
            /**
             * タイムゾーン変更を監視.
             */
            const val ACTION_TIMEZONE_CHANGED = "${INTENT_PREFIX}ACTION_TIMEZONE_CHANGED"
            /**
             * 時刻変更を監視.
             */
            const val ACTION_TIME_CHANGED = "${INTENT_PREFIX}ACTION_TIME_CHANGED"
            /**
             * 日付変更を監視.
             */
            const val ACTION_DATE_CHANGED = "${INTENT_PREFIX}ACTION_DATE_CHANGED"

            /**
             * These are the targets for the framework screen-on, screen-off and user-present
             * actions. They differ from the NONORDERED pair above, which map from device-specific
             * actions.
             */
            const val ACTION_SCREEN_ON = "${INTENT_PREFIX}SCREEN_ON"
            const val ACTION_SCREEN_OFF = "${INTENT_PREFIX}SCREEN_OFF"
            const val ACTION_USER_PRESENT = "${INTENT_PREFIX}USER_PRESENT"

            /**
             * Unlike SCREEN_ON, this suffix keeps the "ACTION_" part.
             */
            const val ACTION_CLOSE_SYSTEM_DIALOGS = "${INTENT_PREFIX}ACTION_CLOSE_SYSTEM_DIALOGS"
        }

        /**
         * These values spell the prefix out with an added "pedometer." segment rather than using
         * INTENT_PREFIX. A change to INTENT_PREFIX therefore leaves them unchanged.
         */
        class Pedometer {

            companion object {

                /**
                 * 歩数計 開始動作のアクションを通知する.
                 *
                 * アクション値：String "jp.co.welrirel.android.pedometer.ACTION_START"
                 */
                const val ACTION_START = "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START"

                /**
                 * 歩数計 停止動作のアクションを通知する.
                 *
                 * アクション値：String "jp.co.welrirel.android.pedometer.ACTION_STOP"
                 */
                const val ACTION_STOP = "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP"

                /**
                 * 歩数計の歩数リセット時間が変更されたことを通知する.
                 *
                 * アクション値：String "jp.co.welrirel.android.settings.pedometersetting.ACTION_RESETTIME_CHANGED"
                 */
                const val ACTION_RESETTIME_CHANGED = "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED"
            }
        }
    }
}
