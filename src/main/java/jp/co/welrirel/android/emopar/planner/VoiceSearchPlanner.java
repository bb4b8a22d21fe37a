/*
 * Speech agent named VoiceSearch with all other behaviour inherited.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;

/**
 * 　音声検索プランナーです。
 */
public class VoiceSearchPlanner extends AbstractSpeechAgent {

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "VoiceSearch";
	}
}
