/*
 * Sets MoonPhase to the localized text of the resource that IconResolver returns; other keys are
 * ignored.
 */
package app.collector

import android.content.Context
import app.device.IconResolver

/**
 * 月齢の読み上げ変数。
 * [IconResolver] の結果が持つ文字列リソースを `MoonPhase` に設定する。
 */
class MoonPhaseSpeak(
    private val context: Context
) : app.collector.AbstractDataCollector() {
    override fun loadVariable(key: String?, vararg params: String) {
        // When resolve returns null the variable is left unset rather than put as null or empty.
        when (key) {
            "MoonPhase" -> IconResolver().resolve()?.let { putString(key, context.getString(it.textRes)) }
        }
    }

    private val variableKeys: List<String> = listOf(KEY_MOON_PHASE)

    init {
        variableKeys.forEach { addVariable(ValueType.String, it) }
    }

    companion object {
        private const val KEY_MOON_PHASE = "MoonPhase"
    }
}
