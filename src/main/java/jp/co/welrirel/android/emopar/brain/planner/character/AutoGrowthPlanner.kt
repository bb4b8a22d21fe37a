/*
 * Keeps two persisted counters, one for light characters and one for normal characters, and raises
 * this planner's speech priority once when the light counter gets far ahead of the normal one. On
 * resume it registers with the dispatcher as a start/stop listener, and on reset it unregisters.
 * Each onStart adds one to the counter for the current character's kind. onStart and onMessage set
 * the priority back to INVISIBLE, so a raised priority lasts only until the next start or output.
 */
package jp.co.welrirel.android.emopar.brain.planner.character

import android.os.Handler
import app.db.OperatingTimeStore
import app.environment.listener.StartStopListener
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger

class AutoGrowthPlanner : AbstractPlannerWithActiveTrigger(), StartStopListener {

    /**
     * Set when the switch condition fires, so MIDDLE is raised at most once per instance. It is
     * held only in memory, while the counters persist in OperatingTimeStore.
     */
    private var characterSwitched = false

    override fun getAgentName(): String = AGENT_NAME

    override fun onResume() {
        super.onResume()
        dispatcher.registerListener(this, Handler())
        setPriority(SpeechPriority.INVISIBLE)
    }

    override fun onReset() {
        super.onReset()
        dispatcher.unregisterListener(this)
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        setPriority(SpeechPriority.INVISIBLE)
    }

    override fun onStart() {
        setPriority(SpeechPriority.INVISIBLE)
        val activeChar = CharacterRepositoryProvider.getInstance(appContext).getCurrentCharacter()
        DebugLog.d(AGENT_NAME, "character:"+activeChar.name)
        if (activeChar.isLight) {
            OperatingTimeStore.setBeginnerCharaTotalDay(appContext, OperatingTimeStore.getBeginnerCharaTotalDay(appContext) + 1)
            // The beginner counter is read again after it was incremented. Example: normal 10 and
            // beginner reaching 60 on this start gives MIDDLE; at 61 on the next start,
            // characterSwitched blocks it.
            if ((OperatingTimeStore.getNormalCharaTotalDay(appContext) < 30) && (OperatingTimeStore.getBeginnerCharaTotalDay(appContext) >= 60) && !characterSwitched) {
                val sb = StringBuilder()
                sb.append("changeActiveChar:")
                val charName = activeChar.name
                // A name such as "x_light" yields "changeActiveChar:x". The message is only
                // logged.
                sb.append(charName.replace("_light", ""))
                val message = sb.toString()
                DebugLog.d(AGENT_NAME, message)
                characterSwitched = true
                setPriority(SpeechPriority.MIDDLE)
            }
        } else {
            // This counter only grows, so once it reaches 30 the switch condition can never fire
            // again.
            OperatingTimeStore.setNormalCharaTotalDay(appContext, OperatingTimeStore.getNormalCharaTotalDay(appContext) + 1)
        }
    }

    override fun onStop() {
    }

    companion object {
        private const val AGENT_NAME = "AutoGrowth"
    }
}
