/*
 * Signals onPrepared to listeners that implement PreparedListener, without reading the Bundle.
 * getName reports the kind "EventInfo2".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.PreparedListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

public final class EventInfo2ChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public EventInfo2ChangeHelper() {
	}
	
	/**
	 * 変更を通知するヘルパーの種類を返す
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "EventInfo2";
	}
	
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		// The type check makes any other listener type a silent no-op instead of a
		// ClassCastException.
		if (listener instanceof PreparedListener) {
			((PreparedListener) listener).onPrepared();
		}
	}
}
