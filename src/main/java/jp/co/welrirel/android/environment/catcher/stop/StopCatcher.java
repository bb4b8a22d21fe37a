/*
 * Subscribes once to "Robot" bundle events and re-dispatches those whose event_action is
 * "action_stop" as "Stop" events. Every start and stop also sends a watcher_control command for
 * WATCHER_4, with watcher_active true or false. Only the subscription is guarded by the started
 * flag, so the command is sent even on a repeated start or stop. Both lifecycle methods are
 * synchronized, which keeps the flag and the subscription consistent across threads.
 */
package jp.co.welrirel.android.environment.catcher.stop;

import app.device2.Logger2;
import app.environment.listener.NamedBundleListener;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import watchers.BackupRestorer;

public class StopCatcher extends AbstractCatcher implements NamedBundleListener {
	private static final String TAG;

	static {
		TAG = "StopCatcher";
	}

	public static String getCatcherName() {
		return "Stop";
	}

	/**
	 * Guards the "Robot" subscription, so repeated starts register only once and a stop without a
	 * start unregisters nothing.
	 */
	private boolean started = false;
	private final Handler handler = new Handler();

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
		// This part runs on every call, including when already started.
		Bundle bundle = new Bundle();
		bundle.putString("watcher_name", BackupRestorer.WATCHER_4);
		bundle.putBoolean("watcher_active", true);
		// Turns the stop watcher on. onCatcherStop sends the same command with watcher_active false.
		getSensor().dispatchEvent("Robot", "watcher_control", bundle);
		return 0;
	}

	@Override
	public synchronized int onCatcherStop() {
		if (started) {
			Logger2.debug(TAG, "stop()");
			getSensor().stopCatcher("Robot", this);
			started = false;
		}
		Bundle bundle = new Bundle();
		bundle.putString("watcher_name", BackupRestorer.WATCHER_4);
		bundle.putBoolean("watcher_active", false);
		getSensor().dispatchEvent("Robot", "watcher_control", bundle);
		// super.onCatcherStop runs last, after the watcher is turned off, while onCatcherStart calls super
		// first.
		super.onCatcherStop();
		return 0;
	}

	@Override
	public int getCatcherType() {
		return 0;
	}

	/**
	 * @see app.environment.listener.NamedBundleListener#onNamedBundle(java.lang.String, android.os.Bundle)
	 */
	@Override
	public void onNamedBundle(String name, Bundle bundle) {
		// ROBOTを受け取る
		if (bundle == null) {
			return;
		}
		String action = bundle.getString("event_action");
		Logger2.debug(TAG, "onChange() type:[" + name + "] action:[" + action + "]");
		// Only "action_stop" is forwarded, with the whole incoming bundle. Other actions are
		// logged and dropped.
		if ("action_stop".equals(action)) {
			dispatchEvent("Stop", bundle);
		}
	}
}
