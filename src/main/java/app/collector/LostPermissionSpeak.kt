/*
 * Exposes the stored number of days without permission as the number variable
 * PeriodOfLostPermission, putting null when the stored value is negative or absent.
 */
package app.collector

import settings.AppPreferences

/**
 * パーミッション欠落期間の読み上げ変数。
 * `PermissionLostDays` が 0 以上なら日数、それ以外は null を設定する。
 */
class LostPermissionSpeak : app.collector.AbstractDataCollector() {
    private val keys = listOf("PeriodOfLostPermission")

    init {
        keys.forEach { addVariable(ValueType.Number, it) }
    }

    public override fun loadVariable(key: String?, vararg params: String) {
        this.speakDays(key!!, *params)
    }

    fun speakDays(key: String, vararg params: String) {
        val pref = AppPreferences.getInstance()
        val days = pref.getInt("PermissionLostDays", -1)
        // Zero counts as a valid value here, unlike the no-backup collector.
        if (days >= 0) {
            putNumber(keys.first(), days.toFloat())
        } else {
            putNumber(keys.first(), null)
        }
    }
}
