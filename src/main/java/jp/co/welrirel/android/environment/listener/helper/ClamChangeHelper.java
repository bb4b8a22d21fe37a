/*
 * Forwards the integer stored under KeyClamState to a CodeListener; a missing key is delivered as
 * 0. getName reports the kind "Clam".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.CodeListener;
import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

public class ClamChangeHelper extends ListenerChangeHelper {

	public ClamChangeHelper() {
	}

	@Override
	public String getName() {
		return "Clam";
	}

	@Override
    public void notifyListener(EnvListener listener, Bundle data) {
		/**
		 * 変更を通知する
		 *
		 * @param listener クラムリスナーの実装
		 * @param data クラムデータ
		 */
		((CodeListener)listener).onCodeChanged(data.getInt("KeyClamState"));	
	}
}
