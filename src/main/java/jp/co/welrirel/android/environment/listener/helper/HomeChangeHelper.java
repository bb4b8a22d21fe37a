/*
 * Extracts the LandmarkHomeData parcelable stored under HomeData and delivers it to a
 * HomeLandmarkListener. getName reports the kind "Home".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.HomeLandmarkListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * 登録Landmark番号の変更を通知する
 * 
 * <p>
 * 登録Landmark番号の変更を通知します。
 * </p>
 * 
 */
public class HomeChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public HomeChangeHelper() {
	}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 *
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "Home";
	}
	
	/**
	 * 登録Landmark番号の変更を通知する
	 * 
	 * @param listener
	 *            自宅リスナーの実装
	 * @param data
	 *            自宅データ
	 * 
	 */
	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// The cast assumes the HomeData entry is a LandmarkHomeData. A missing entry gives null,
		// which is passed straight on to the listener.
		LandmarkHomeData homeData = (LandmarkHomeData) data.getParcelable("HomeData");
		((HomeLandmarkListener) listener).onHomeLandmark(homeData);
	}
}
