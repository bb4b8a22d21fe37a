/*
 * Speech agent identified by the fixed name NoTopic; its resume step adds nothing beyond the
 * inherited handling.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;

/**
 * 　「話すことない」トークプランナーです。
 */
public class NoTopicPlanner extends AbstractSpeechAgent {

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "NoTopic";
	}

	/**
	 * 本プランナーが起動したときの処理です。
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
