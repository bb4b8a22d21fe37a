/*
 * Keeps two boolean settings, lock owner info and veil view enabled, and refreshes them whenever a
 * local SCREEN_OFF broadcast arrives, then dispatches a "Config" event with an empty bundle. Start
 * seeds the owner-info flag to true, reads the veil view status, starts a worker HandlerThread and
 * registers the receiver. The receiver hands its work to that thread. Stop unregisters the
 * receiver, quits the worker looper and stops the sensor's catchers.
 */
package jp.co.welrirel.android.environment.catcher.config;

import app.environment.listener.NamedBundleListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import app.vellanix.ScreenLockState;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.systemwrapper.VeilViewWrapper;

public class ConfigCatcher extends AbstractCatcher
		implements NamedBundleListener {

	/**
	 * This is created in onCatcherStart before screenOffReceiver is registered, so onReceive never posts
	 * to a null handler.
	 */
	private Handler handler = null;

	public static String getConfigName() {
		return "Config";
	}

	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so posting moves the status
			// reads, writes and event dispatch onto the worker thread.
			handler.post(() -> handleScreenOff(intent));
		}

		private void handleScreenOff(Intent intent) {
			// Only this action updates the settings. Any other intent reaching the receiver is
			// ignored without dispatching.
			if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(intent.getAction())) {
				boolean lockOwnerInfo = ScreenLockState.isOwnerInfoEnabled();
				putBoolean("KeyLockOwnerInfo", lockOwnerInfo);
				updateVeilViewEnable();
				dispatchEvent(getConfigName(), new Bundle());
			}
		}
	};

	@Override
	public void onNamedBundle(String name, Bundle bundle) {
		// 何もしない
	}
	
	private void updateVeilViewEnable(){
		// Only a status of exactly 1 counts as enabled; every other value stores false.
		boolean veilModeEnable = (VeilViewWrapper.getVeilViewStatus(getContext()) == 1);
		putBoolean("KeyVeilViewEnable", veilModeEnable);
	}

	@Override
	public int getCatcherType() {
		return 0; 
	}
	
	@Override
	public int onCatcherStart() {
		getSensor().unregisterCatcher("BroadcastRepeater", this, new Handler());
		// 事前設定
		putBoolean("KeyLockOwnerInfo", true);
		// ベールビューモード判定
		updateVeilViewEnable();
		HandlerThread workerThread = new HandlerThread("ConfigCatcher");
		workerThread.start();
		handler = new Handler(workerThread.getLooper());
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(screenOffReceiver,
						new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
		return super.onCatcherStart();
	}

	@Override
	public int onCatcherStop() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(screenOffReceiver);
		if (handler != null) {
			// quitSafely lets messages already due run before the worker looper ends.
			handler.getLooper().quitSafely();
		}
		getSensor().stopAllCatchers(this);
		return super.onCatcherStop();
	}
}
