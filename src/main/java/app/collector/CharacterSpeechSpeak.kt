/*
 * Exposes the current character's speech pitch and speed as two string variables, reading both
 * from the character repository each time any variable is loaded.
 */
package app.collector

import android.content.Context
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider

/**
 * キャラクタの音声設定（ピッチ・速度）を読み上げ変数として設定する collector。
 *
 * 現在のキャラクタの音声設定から値を取り出し、
 * `#{CurrentCharacterSpeechPitch}` `#{CurrentCharacterSpeechSpeed}` として設定する。
 */
class CharacterSpeechSpeak(private val context: Context) : app.collector.AbstractDataCollector() {

    private val keys = listOf("CurrentCharacterSpeechPitch", "CurrentCharacterSpeechSpeed")

    init {
        keys.forEach { addVariable(ValueType.String, it) }
    }

    override fun loadVariable(key: String?, vararg params: String) {
        // If the provider, the current character or its source is null, nothing is put, so neither
        // variable gets a value on that call.
        val tts = CharacterRepositoryProvider.getInstance(context)
            ?.getCurrentCharacter()
            ?.source
            ?: return
        putString("CurrentCharacterSpeechPitch", tts.pitch.toString(), *params)
        putString("CurrentCharacterSpeechSpeed", tts.speed.toString(), *params)
    }
}
