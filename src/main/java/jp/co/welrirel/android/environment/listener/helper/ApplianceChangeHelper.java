/*
 * Reads the behavior and category strings from the Bundle and passes them as a pair to a
 * PairStringListener. getName reports the kind "Appliance".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.PairStringListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 状態の変更を通知する
 * <p>
 * 状態の変更を通知します。
 * </p>
 * 
 *
 */
public class ApplianceChangeHelper extends ListenerChangeHelper {


	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "Appliance";
	}
	
	/**
	 * 状態の変更を通知する
	 * 
	 * @param listener
	 *            状態リスナーの実装
	 * @param data
	 *            状態データ
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		// A missing key yields a null string, which is passed on unchanged.
		String behavior = data.getString("behavior");
		String category = data.getString("category");
		
		((PairStringListener) listener).onPairString(behavior, category);
	}

}
