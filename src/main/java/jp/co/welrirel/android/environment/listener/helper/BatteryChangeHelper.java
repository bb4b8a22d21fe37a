/*
 * Unpacks an event type, a battery level and a last-update time from the Bundle into one
 * TripleListener call. getName reports the kind "Battery". Keys absent from the Bundle arrive as
 * 0, because the int and long getters default to zero.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.TripleListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * バッテリーの変更を通知する
 * <p>
 * バッテリーの変更を通知します。
 * </p>
 * 
 * 
 */
public class BatteryChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 * 
	 */
	public BatteryChangeHelper() {

	}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "Battery";
	}

	/**
	 * バッテリーの変更を通知する
	 * 
	 * @param listener
	 *            バッテリーリスナーの実装
	 * @param data
	 *            バッテリーデータ
	 * 
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		((TripleListener) listener).onTriple(data.getInt("event_type"), 
				data.getInt("keyBatteryLevel"),
				data.getLong("lastupdate"));
	}

}
