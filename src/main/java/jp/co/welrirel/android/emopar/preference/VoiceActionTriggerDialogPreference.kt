/*
 * Preference whose summary shows whether a stored string choice is "1" (on text) or anything else
 * (off text). saveChoice writes the choice under the preference key, refreshes the summary and
 * notifies listeners. The initial value comes from the persisted string, or from the XML default
 * when nothing is persisted.
 */
package jp.co.welrirel.android.emopar.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference
import jp.co.welrirel.android.emopar.R

class VoiceActionTriggerDialogPreference : DialogPreference{

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun showSummaryForChoice(choice: String){
        summary = context.getString(
            if(choice == "1")
                R.string.preference_action_trigger_summary_on
            else
                R.string.preference_action_trigger_summary_off)
    }

    fun saveChoice(choice: String) {
        // sharedPreferences is null until the preference is attached to a PreferenceManager, so
        // saveChoice throws if it is called before then.
        val editor = sharedPreferences!!.edit()
        editor.putString(key, choice)
        editor.apply()
        showSummaryForChoice(choice)
        notifyChanged()
    }

    override fun onGetDefaultValue(array: TypedArray?, index: Int): Any {
        return array?.getString(index) as Any
    }

    override fun onSetInitialValue(defaultValue: Any?){
        // The XML default is used only as the fallback when nothing is persisted; if both are
        // missing, the value!! below throws.
        val value = this.getPersistedString(
            defaultValue as String?)
        showSummaryForChoice(value!!)
    }

}
