/*
 * Fetches the agent from getStore and calls onResult(true) on it only when it is an
 * InterviewPlanner; any other agent, or null, is skipped with no message.
 */
package app.debug2;

import app.model.AbstractSpeechAgent;

import android.content.Context;

import jp.co.welrirel.android.emopar.brain.planner.interview.InterviewPlanner;

/**
 * インタビューのデバッグデータ設定クラス
 */
public class InterviewDebug extends DebugItem {

	public InterviewDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "インタビュー";
	}

	@Override
	public String getKey() {
		return "Interview";
	}

	@Override
	public void showDialog() {
        final AbstractSpeechAgent item = getStore();
        if( item instanceof InterviewPlanner ) {
            item.onResult( true );
        }
    }
}
