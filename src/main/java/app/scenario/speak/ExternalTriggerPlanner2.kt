/*
 * Planner for an external trigger that turns the passed parameter into one speech item shown as an
 * info card.
 */
package app.scenario.speak

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager
import speech.SpeechItem

class ExternalTriggerPlanner2(sceMgr: IScenarioManager, adapter: SpeakPlannerAdapter) :
    AbstractSpeakListCreator(sceMgr, adapter) {

    override fun createSpeakList(param: String?): List<SpeechItem> {
        val ret = ArrayList<SpeechItem>()

        // A null parameter is passed on as an empty string, and a null unit leaves the list empty.
        createSpeakUnit(param ?: "")?.let { item ->
            item.setCardType(SpeechItem.CardType.InfoCard)
            ret.add(item)
        }
        return ret
    }

    override fun getTriggerKeys(): Array<String> = arrayOf("ExternalTrigger")
}
