/*
 * Preference that shows the stored theme choice as its summary: "1" maps to the light text, "2" to
 * the dark text, and any other value, including the fallback "0", to the system text.
 */
package jp.co.welrirel.android.emopar.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference
import jp.co.welrirel.android.emopar.R

class ThemeChangeDialogPreference : DialogPreference{

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setSummaryForChoice(choice: String){
        summary = context.getString(when(choice){
            "1" -> R.string.preference_theme_option_light
            "2" -> R.string.preference_theme_option_dark
            else -> R.string.preference_theme_option_system
        })

    }

    override fun onGetDefaultValue(array: TypedArray?, index: Int): Any {
        // Reads the default attribute as a string; when it is absent, the null value fails the
        // cast to Any and throws.
        return array?.getString(index) as Any
    }

    override fun onSetInitialValue(defaultValue: Any?){
        // The defaultValue argument is not used; with nothing persisted, the fallback "0" selects
        // the system summary.
        val value = getPersistedString(
            "0")
        setSummaryForChoice(value!!)
    }

}
