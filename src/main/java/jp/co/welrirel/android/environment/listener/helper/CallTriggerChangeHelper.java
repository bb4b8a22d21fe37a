package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.IdTextListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 電話着信変化を通知する
 * 
 * <p>
 * 電話の状態と名前を通知します。
 * </p>
 */
public class CallTriggerChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public CallTriggerChangeHelper() {
	}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		// notifyListener passes callState, or 0 if absent, and callName, or null if absent. The
		// bundle must be non-null.
		return "CallTrigger";
	}

	/**
	 * 電話着信変化を通知する
	 * 
	 * @param listener
	 *            コールトリガーリスナーの実装
	 * @param data
	 *            現在のコールトリガー変化データ
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		((IdTextListener) listener).onIdText(data.getInt("callState"),
				data.getString("callName"));
	}
}
