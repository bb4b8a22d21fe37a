/*
 * Base for speech agents that act again once a location-state report comes back true.
 * markRetriggerPending or setRetriggerPending arms a one-shot flag, and requestRetrigger consumes
 * it by registering statusListener on the dispatcher with the handler made in onResume. The
 * listener calls onSotoparConnected on a true report and unregisters itself after any report, and
 * onReset also removes it. The companion functions read speech settings from default shared
 * preferences, gated by the edition version.
 */
package jp.co.welrirel.android.emopar.planner

import android.content.Context
import android.os.Handler
import androidx.preference.PreferenceManager
import lorrodor.LorroDorUtils
import app.environment.listener.LocationStateListener
import jp.co.welrirel.android.systemwrapper.EditionUtility
import app.model.AbstractSpeechAgent
import app.model.DialogueEvent
import app.model.SpeechPriority
import app.util.EventLogger

abstract class AbstractPlannerWithSotopar : AbstractSpeechAgent() {
    private var handler: Handler? = null

    /**
     * One-shot flag: requestRetrigger clears it on both branches, so each arming allows at most
     * one registration.
     */
    private var retriggerPending = false

    private val statusListener = object : LocationStateListener {
        // The listener unregisters after its first report, whether true or false, so each
        // registration gives at most one onSotoparConnected call.
        override fun onLocationState(value: Boolean) {
            EventLogger.logMessage("[DEBUG][AbstractPlannerWithSotopar][" + agentName + "]received status: " +
                value)
            if (value) {
                onSotoparConnected()
            }
            unregisterStatusListener()
        }
    }

    protected fun unregisterStatusListener() {
        this.dispatcher.unregisterListener(statusListener)
    }

    protected fun isSpeakEnabledHere(): Boolean {
        return isSpeakEnabled(appContext)
    }

    protected fun isSpeakWithTalkStyleHere(): Boolean {
        return isSpeakWithTalkStyle(appContext)
    }

    abstract fun onSotoparConnected()

    protected fun requestRetrigger() {
        if (retriggerPending) {
            EventLogger.logMessage("[DEBUG][AbstractPlannerWithSotopar][" + agentName + "]request re-trigger")
            // handler stays null until onResume has run, and it is passed along as it is.
            dispatcher.registerListener(statusListener, handler)
        } else {
            EventLogger.logMessage("[DEBUG][AbstractPlannerWithSotopar][" + agentName + "]re-trigger blocked because expire.")
        }
        // Cleared after both branches, so a second call without re-arming is blocked.
        retriggerPending = false
    }

    fun markRetriggerPending() {
        // Marks nothing while LorroDorUtils reports disabled, so a later requestRetrigger is
        // blocked.
        if (LorroDorUtils.isEnabled()) retriggerPending = true
    }

    protected fun setRetriggerPending(value: Boolean) {
        retriggerPending = value
    }

    override fun onResume() {
        super.onResume()

        handler = Handler()
    }

    override fun onReset() {
        super.onReset()

        // Drops any pending registration; retriggerPending itself is left unchanged.
        this.dispatcher.unregisterListener(statusListener)
    }

    override fun onEvent(event: DialogueEvent?, extraData: String?) {
        // Only USER_SPEAK_RESPONSE events carrying "ActionTalkStyleRequestRetrigger" act here;
        // after the retrigger attempt, the agent's priority is set to INVISIBLE.
        if (DialogueEvent.USER_SPEAK_RESPONSE == event) {
            if ("ActionTalkStyleRequestRetrigger" == extraData) {
                requestRetrigger()
                setPriority(SpeechPriority.INVISIBLE)
            }
        }
    }

    companion object {

        @JvmStatic
        fun isSpeakWithEarphone(context: Context): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // An unset setting counts as true; false comes back only if the stored value is false
            // or the preferences are null.
            return pref?.getBoolean("preference_speak_with_earphone", true) ?: false
        }

        @JvmStatic
        fun isSpeakWithTalkStyle(context: Context): Boolean {
            // Needs edition version 1 or higher and the setting, which defaults to true when
            // unset.
            return isSotoparSupported() && PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(
                "preference_speak_with_talk_style", true
            ) == true
        }

        @JvmStatic
        fun isSpeakEnabled(context: Context): Boolean {
            // For example, with the earphone setting off, the talk-style setting on and edition
            // version 1, the result is true.
            return isSpeakWithEarphone(context) || isSpeakWithTalkStyle(context)
        }

        @JvmStatic
        fun isSotoparSupported(): Boolean {
            return EditionUtility.getVersion() >= 1
        }
    }
}
