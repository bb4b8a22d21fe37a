/*
 * An agent named "Recommend" that sets its priority to HIGH with value 25 on every resume.
 */
package jp.co.welrirel.android.emopar.planner.noplanner;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;

public class RecommendPlanner extends AbstractSpeechAgent {

	@Override
	public String getAgentName() {
		return "Recommend";
	}

	@Override
	public void onResume() {
		super.onResume();
		setPriorityWithValue(SpeechPriority.HIGH, 25);
	}
}
