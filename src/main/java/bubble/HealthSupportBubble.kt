/*
 * Chooses one of two prompts, or none, from the day of the month and the health support settings.
 * resolve runs once in init to fix the message and intent, and again on every isCompleted read.
 * The shown content therefore reflects construction time, while completion reflects the current
 * moment.
 */
package bubble

import android.content.Context
import android.content.Intent
import app.citycode.DietTracker
import app.citycode.HabitExplorer
import app.device.HealthSupportSettings
import java.util.Calendar
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.SettingHealthSupportActivity

/**
 * Uses the no-argument Bubble constructor, so message is assigned in init rather than passed to
 * the superclass.
 */
class HealthSupportBubble(private val mContext: Context) : Bubble() {
    private val mIntent: Intent?

    override val isCompleted: Boolean
        get() {
            val state = resolve(mContext)
            return state == STATE_OTHERS
        }

    companion object {
        private const val STATE_KARADA = 1
        private const val STATE_DIET = 2
        private const val STATE_OTHERS = 3

        // 1: health support not set up yet (first three days of the month), 2: weight tab recommended, 3: nothing to show
        private fun resolve(context: Context): Int {
            val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val enabled = HealthSupportSettings.isHealthSupportEnabled(context)
            var state = STATE_OTHERS
            // Example: on day 2, with support neither enabled nor ever used, state 1 wins. On day
            // 4 the same user falls through to the diet check.
            if (!enabled
                && !HealthSupportSettings.isHealthSupportUsed(context)
                && day <= 3
            ) {
                state = STATE_KARADA
            } else if (!DietTracker.isActiveDefault(context)
                && HabitExplorer.isDaytime(System.currentTimeMillis())
                && HealthSupportSettings.isHealthSupportEnabled(context)
                && HealthSupportSettings.isKaradamateEnabled(context)
            ) {
                // State 2 needs all of these: the default diet tracker inactive, daytime now, and
                // both health support and karadamate enabled.
                state = STATE_DIET
            }
            return state
        }
    }

    init {
        val state = resolve(mContext)

        when (state) {
            STATE_KARADA -> {
                message = (mContext.getString(R.string.bubble_health_support))
                mIntent = Intent(mContext, SettingHealthSupportActivity::class.java)
            }
            STATE_DIET -> {
                message = (mContext.getString(R.string.diettracker_setting_title))
                // Explicit component intent into another package that requests the weight tab;
                // NEW_TASK starts that activity in its own task.
                mIntent = Intent()
                    .setClassName(
                        "jp.co.welrirel.android.karadamate",
                        "jp.co.welrirel.android.karadamate.PedometerMainActivity"
                    )
                    .putExtra("VIEW_TAB", "WEIGHTINFO")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            }
            else -> {
                // State 3 leaves message and intent null, and isCompleted is then true, so the
                // registry filters the bubble out unless the state changes before that read.
                message = (null)
                mIntent = null
            }
        }
        applyStyle(1)
    }

    override fun getIntent(): Intent? {
        return mIntent
    }
}
