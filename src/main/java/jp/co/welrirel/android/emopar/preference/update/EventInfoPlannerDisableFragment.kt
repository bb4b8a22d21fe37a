/*
 * Shows the event-info recommendation opt-out screen. The disable button marks EventInfoPlanner as
 * agreed in ConsentPreferenceManager, shows a confirmation toast and finishes the host activity,
 * while the close button only finishes it.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.consent.ConsentPreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.eventinfo.EventInfoPlanner

class EventInfoPlannerDisableFragment : Fragment() {
    companion object Factory {
        fun newInstance(): EventInfoPlannerDisableFragment = EventInfoPlannerDisableFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating with a null parent means the fragment manager attaches the returned view.
        val view = inflater.inflate(R.layout.fragment_event_info_planner_disable, null)
        view?.findViewById<android.widget.Button>(R.id.button_disable)?.let { button ->
            button.setOnClickListener{ v -> disableEventInfoRecommend(view, this, v) }
        }
        view?.findViewById<android.widget.Button>(R.id.button_close)?.let { button ->
            button.setOnClickListener{ v -> closeOnClick(this, v) }
        }
        return view
    }
    private fun disableEventInfoRecommend(view: View?, fragment: Fragment, v: View) {
        // Uses the EventInfoPlanner class name as the key, the same key that
        // EventInfoTopicRecommendOnActivity.shouldShowRecommendOn checks with isFullyAgreedFor.
        ConsentPreferenceManager.getInstance(view!!.context).setAgreedFor(
            EventInfoPlanner::class.java.name, true)
        val toast = Toast.makeText(view.context, fragment.getString(R.string.string_event_info_recommend_off), Toast.LENGTH_LONG)
        toast.show()
        // Finishing the host ends the screen; a detached fragment has a null activity, which makes
        // this a no-op.
        fragment.getActivity()?.finish()
    }

    private fun closeOnClick(fragment: Fragment, v: View) {
        fragment.getActivity()?.finish()
    }
}
