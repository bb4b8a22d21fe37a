package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.AvailabilityListener;
import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * グルメの変更を通知する
 * 
 * <p>
 * グルメ情報の利用可否を通知します。
 * </p>
 * 
 * 
 */
public final class GourmetChangeHelper extends ListenerChangeHelper {

	/**
	 * インスタンス生成
	 * <p>
	 * 引数なしコンストラクタ
	 * </p>
	 * 
	 */
	public GourmetChangeHelper() {
	}

	/**
	 * クライアントのヘルパークラスが特別にそれぞれ有する名前の取得
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "Gourmet";
	}

	/**
	 * 利用可否の変更を通知<br>
	 * グルメ情報の利用可否の変更を通知します。
	 * 
	 * @param listener
	 * @param data
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		// data is never read, so a null bundle is accepted. Listeners other than
		// AvailabilityListener are skipped silently.
		if (listener instanceof AvailabilityListener) {
			((AvailabilityListener) listener).onAvailable();
		}
	}
}
