/*
 * Planner that answers one trigger key with a list of at most one speech item, built from a fixed
 * scenario key; the parameter is ignored.
 */
package app.scenario.speak

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager
import speech.SpeechItem

class ChapterNewsPlanner(sceMgr: IScenarioManager, adapter: SpeakPlannerAdapter) :
    AbstractSpeakListCreator(sceMgr, adapter) {
    companion object {}

    override fun createSpeakList(param: String?): List<SpeechItem> {

        val candidates = arrayOf("AlleLiaNewsRequestHeadline"
        )
        val ret: MutableList<SpeechItem> = ArrayList()

        // If createSpeakUnit returns null, the list comes back empty.
        createSpeakUnit(candidates[0])?.let(ret::add)

        return ret.toList()
    }

    override fun getTriggerKeys(): Array<String> =
        arrayOf("AlleLiaRequestHeadline")
}
