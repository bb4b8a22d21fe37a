package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.IndexedFlagListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 自宅ID出入り通知ヘルパー
 *
 * <div lang="ja">
 * 自宅ID関連の文脈認識機能に使用する自宅出入り通知システムです
 * </div>
 * <div lang="en">
 * This is an inout system for handling the situation recognition.
 * </div>
 */
public class HomeInoutListenerHelper extends ListenerChangeHelper {

	public HomeInoutListenerHelper() {
	}
	

	@Override
	public String getName() {
		return "HomeInOut";
	}

	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// data must be non-null. A missing type arrives as 0 and a missing value as false.
		int keyinouttype = data.getInt("KeyInOutType");
		boolean keyinoutvalue = data.getBoolean("KeyInOutValue");
		((IndexedFlagListener) listener).onIndexedFlag(keyinouttype, keyinoutvalue);
	}
}
