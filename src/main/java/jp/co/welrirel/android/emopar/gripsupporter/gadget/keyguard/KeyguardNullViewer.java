package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import android.content.Context;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;

/**
 * NULL おでかけアプリケーションのガジェットをキーガードのガジェットとして実装するビュアー。
 */
public class KeyguardNullViewer extends KeyguardGadgetViewer {

	/**
	 * コンストラクター
	 * @param context 　コンテキスト
	 */
	public KeyguardNullViewer(Context context) {
		// No facade is passed. onAttach, onDetach, onShowGadget and onLevelChanged do nothing, so
		// none of them reach the null widgetManager.
		super(context, null);
	}

	@Override
	public void onAttach() {
		; // 何もしない
	}

	@Override
	public void onDetach() {
		; // 何もしない
	}

	@Override
	public void onShowGadget(int level, GadgetContents contents, ShowReason reason, String masterName) {
		; // 何もしない
	}

	@Override
	public String getViewName() {return "KeyguardNullViewer"; }

	@Override
	public void onLevelChanged(int newLevel, boolean compact) {
		// Level changes are ignored, so this viewer never registers a slot.
		;
	}
}
