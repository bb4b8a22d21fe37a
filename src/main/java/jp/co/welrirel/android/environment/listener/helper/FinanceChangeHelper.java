package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.UpdateListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 為替、株価データの変更を通知する
 * 
 * <p>
 * 為替、株価データの変更を通知します。
 * </p>
 * 
 * 
 */
public class FinanceChangeHelper extends ListenerChangeHelper {


	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		// notifyListener ignores data, so a null bundle is accepted. The listener must be an
		// UpdateListener, or the cast fails.
		return "Finance";
	}
	
	/**
	 * 為替、株価データの変更を通知する
	 * 
	 * @param listener
	 *            為替、株価データリスナーの実装
	 * @param data
	 *            未使用
	 * 
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		((UpdateListener) listener).onUpdated();
	}
}
