package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.FinishedListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 位置絞り込みニュース更新終了を通知する
 * 
 * <p>
 * 位置絞り込みニュースデータの更新終了を通知します。
 * </p>
 * 
 *
 */
public final class LocalNewsChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public LocalNewsChangeHelper() {
	}
	

	/**
	 * クライアントのヘルパークラスが特別にそれぞれ有する名前の取得
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "LocalNews";
	}
	
	/**
	 * 登録リスナにコールバックを行う
	 * 
	 * @param listener FinishedListener
	 * @param data 未使用
	 */
    @Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// data is never read, so a null bundle is accepted. Listeners other than FinishedListener
		// are skipped silently.
		if (listener instanceof FinishedListener) {
			((FinishedListener)listener).onFinished();
		}
	}
}
