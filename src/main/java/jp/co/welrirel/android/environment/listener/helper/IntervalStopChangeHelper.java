/*
 * Reports the intermittent-stop status as a single boolean to a LocationStateListener. getName
 * reports the kind "IntervalStop".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.LocationStateListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 間欠停止状態の変更を通知する
 * 
 * <p>
 * 間欠停止状態が更新された事を通知します。
 * </p>
 * 
 * 
 */
public final class IntervalStopChangeHelper extends ListenerChangeHelper {

	/**
	 * インスタンス生成
	 * <p>
	 * 引数なしコンストラクタ
	 * </p>
	 * 
	 */
	public IntervalStopChangeHelper() {
	}


	/**
	 * クライアントのヘルパークラスが特別にそれぞれ有する名前の取得
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "IntervalStop";
	}
	
	/**
	 * 間欠停止状態の変更を通知します。
	 * 
	 * @param listener
	 * @param data 状態を含むデータ
	 * 
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		// Listeners of any other type are skipped silently.
		if (listener instanceof LocationStateListener) {
		    // Defaults to false, so a null Bundle or a missing IntervalStopCatcherKeyStatus entry
		    // reports the state as unavailable. Reading with a default avoids a failure on either
		    // case.
		    boolean available = false;
		    if (data != null) {
		        available = data.getBoolean("IntervalStopCatcherKeyStatus", false);
		    }
			((LocationStateListener) listener).onLocationState(available);
		}
	}
}
