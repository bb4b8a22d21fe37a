package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.RefreshListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 映画情報の変更を通知する
 * 
 * <p>
 * 映画情報の変更を通知します。
 * </p>
 * 
 * 
 */
public class CinemaChangeHelper extends ListenerChangeHelper {
	
	/**
	 * コンストラクタ
	 * 
	 */
	public CinemaChangeHelper() {}

	/**
	 * 登録された種類を返す
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		// notifyListener ignores the bundle, so a null bundle is accepted. The listener must be a
		// RefreshListener.
		return "Cinema";
	}
	
	/**
	 * 映画情報の変更を通知する
	 * 
	 * @param listener 映画リスナーの実装
	 * @param data 未使用
	 */
	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		((RefreshListener) listener).onRefresh();
	}
}
