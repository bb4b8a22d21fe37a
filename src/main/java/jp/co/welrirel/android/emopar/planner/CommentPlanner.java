/*
 * Speech agent named Comment that keeps all superclass behaviour; its onResume only delegates.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;

/**
 * 　つぶやきプランナーです。
 */
public class CommentPlanner extends AbstractSpeechAgent {

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "Comment";
	}
	
	/**
	 * 本プランナーが起動したときの処理です。
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
