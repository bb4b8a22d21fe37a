/*
 * Subscribes once to "Robot" bundle events and re-dispatches those whose event_action is
 * "action_strike" as "Strike" events. The started flag, guarded by synchronized start and stop,
 * keeps repeated starts from registering twice and skips the unregistration if never started.
 */
package jp.co.welrirel.android.environment.catcher.strike;

import app.device2.Logger2;
import app.environment.listener.NamedBundleListener;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class StrikeCatcher extends AbstractCatcher implements NamedBundleListener {
	private static final String TAG;

	static {
		TAG = "StrikeCatcher";
	}

	public static String getCatcherName() {
		return "Strike";
	}

	/**
	 * True between a registering start and the matching stop. A stop resets it so the next start
	 * registers again.
	 */
	private boolean started = false;
	private Handler handler = new Handler();

	@Override
	/**
	 * イベントが複数回登録されることないよう実装
	 */
	public synchronized int onCatcherStart() {
		super.onCatcherStart();
		if (!started) {
			Logger2.debug(TAG, "start()");
			getSensor().unregisterCatcher("Robot", this, handler);
			started = true;
		}
		return 0;
	}

	@Override
	public synchronized int onCatcherStop() {
		if (started) {
			Logger2.debug(TAG, "stop()");
			getSensor().stopCatcher("Robot", this);
			started = false;
		}
		// super.onCatcherStop runs even when no subscription was active.
		super.onCatcherStop();
		return 0;
	}

	@Override
	public int getCatcherType() {
		return 0;
	}

	/**
	 * @see app.environment.listener.NamedBundleListener#onNamedBundle(java.lang.String,
	 *      android.os.Bundle)
	 */
	@Override
	public void onNamedBundle(String name, Bundle bundle) {
		if (bundle == null) {
			return;
		}
		String action = bundle.getString("event_action");
		Logger2.debug(TAG, "onChange() type:[" + name + "] action:[" + action + "]");
		// Any other action, or a bundle without event_action, is ignored after logging.
		if ("action_strike".equals(action)) {
			dispatchEvent("Strike", bundle);
		}
	}
}
