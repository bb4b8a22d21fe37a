/*
 * Exposes the stored number of days since the last backup as the number variable PeriodOfNoBackup,
 * read from AppPreferences on each load.
 */
package app.collector

import android.content.Context
import settings.AppPreferences

/**
 * バックアップしていない期間の読み上げ変数。
 * `NoBackupDays` が正の値なら日数、それ以外は null を設定する。
 */
class NoBackupSpeak(context: Context) : app.collector.AbstractDataCollector() {
    private val keys = listOf("PeriodOfNoBackup")

    init {
        keys.forEach { addVariable(ValueType.Number, it) }
    }

    public override fun loadVariable(key: String?, vararg params: String) {
        this.speakDays(key!!, *params)
    }

    fun speakDays(key: String, vararg params: String) {
        val pref = AppPreferences.getInstance()
        val days = pref.getInt("NoBackupDays", -1)
        // Only positive days are spoken; 0 and the -1 default both put null, so a same-day backup
        // yields no value.
        if (days > 0) {
            putNumber(keys.first(), days.toFloat())
        } else {
            putNumber(keys.first(), null)
        }
    }

    companion object
}
