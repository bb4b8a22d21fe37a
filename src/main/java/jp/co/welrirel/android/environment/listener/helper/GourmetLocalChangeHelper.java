package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.SelectionListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 位置絞り込みグルメ情報が更新された事を通知する
 * 
 * <p>
 * 位置絞り込みグルメデータが更新された事を通知します。
 * </p>
 * 
 * 
 */
public final class GourmetLocalChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public GourmetLocalChangeHelper() {
	}
	

	/**
	 * クライアントのヘルパークラスが特別にそれぞれ有する名前の取得
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "GourmetLocal";
	}
	
	/**
	 * 登録リスナにコールバックを行う
	 * 
	 * @param listener SelectionListener
	 * @param data 未使用
	 */
	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// data is never read, so a null bundle is accepted. Listeners other than SelectionListener
		// are skipped silently.
		if (listener instanceof SelectionListener) {
			((SelectionListener)listener).onSelected();
		}
	}
}
