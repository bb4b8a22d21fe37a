/*
 * Reports when the handset is held, as "Grip" events carrying KeyGripState 1 or 0. It runs in one
 * of two modes: the grip sensor controller when supported, or a local USER_PRESENT broadcast used
 * as a fallback. A separate receiver for grip sensor start and stop broadcasts switches between
 * the modes at runtime. gripSensorStarted records which mode is active, so stop tears down the
 * right one.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.util.EventLogger;

import app.grip2.GripSensorController;
import app.grip2.GripSensorListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * グリップセンサの制御を行う。
 */
public class GripCatcher extends AbstractCatcher {

	private GripSensorController gripSensorManager = null;
	private GripSensorListener gripListener;
	private BroadcastReceiver userPresentReceiver;
	/**
	 * true while the grip sensor is in use, false while the user-present fallback is registered.
	 * Exactly one of the two is active, and onCatcherStop and gripReceiver rely on this.
	 */
	private boolean gripSensorStarted = false;

	public static String getTag() {
		return "Grip";
	}

	/**
	 * Any state other than 1 is sent as 0; only state 1 is logged as a grip.
	 */
	private void sendGripState(int i) {
		Bundle bundle = new Bundle();
		if (i == 1) {
			bundle.putInt("KeyGripState", 1);
			EventLogger.logGrip();
		} else {
			bundle.putInt("KeyGripState", 0);
		}
		dispatchEvent(getTag(), bundle);
	}

	/**
	 * グリップセンサの取得開始
	 */
	private void startGripSensor() {
		// A new controller and listener are created on each call; stopGripSensor unregisters the
		// latest listener from the latest controller.
		this.gripSensorManager = new GripSensorController(getContext());
		this.gripListener = gripState -> sendGripState(gripState);
		this.gripSensorManager.register(gripListener);
	}

	/**
	 * ユーザープレゼントイベントの監視を登録する
	 */
	private void registerUserPresent() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
		// A new receiver is created on each registration, and unregisterUserPresent removes the
		// one stored last.
		this.userPresentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The fallback only ever reports grip state 1; it never sends a release.
				if ("jp.co.welrirel.android.emopa.action.local.USER_PRESENT".equals(intent.getAction())) {
					Bundle bundle = new Bundle();
					bundle.putInt("KeyGripState", 1);
					dispatchEvent(getTag(), bundle);
					EventLogger.logGrip();
				}
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.userPresentReceiver, filter);
	}

	private void stopGripSensor() {
		this.gripSensorManager.unregister(this.gripListener);
	}

	private void unregisterUserPresent() {
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.userPresentReceiver);
	}

	/**
	 * グリップキャッチャ起動準備
	 */
	@Override
	protected int onCatcherStart() {
		// isSupported picks the starting mode only; start and stop broadcasts can switch it later.
		if (GripSensorController.isSupported(this.getContext())) {
			// Gripセンサーの制御を開始
			gripSensorStarted = true;
			this.startGripSensor();
		} else {
			// ユーザープレゼントの監視を開始
			gripSensorStarted = false;
			this.registerUserPresent();
		}
		// GRIP_SENSOR_START,STOPに応じて、GripSensor制御とユーザープレゼント監視を切り替える
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.gripsensor.ACTION_GRIPSENSOR_START");
		filter.addAction("jp.co.welrirel.android.gripsensor.ACTION_GRIPSENSOR_STOP");
		// Not exported: start and stop come from the phone's grip sensor service (the platform), which
		// still reaches it; other apps cannot.
		this.getContext().registerReceiver(this.gripReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		return 0;
	}

	/**
	 * グリップキャッチャ停止
	 */
	@Override
	protected int onCatcherStop() {
		// Tears down whichever mode the flag says is active, then removes the switching receiver
		// as well.
		if (this.gripSensorStarted) {
			this.stopGripSensor();
		} else {
			this.unregisterUserPresent();
		}
		this.getContext().unregisterReceiver(this.gripReceiver);

		return 0;
	}

	private BroadcastReceiver gripReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A START while already using the sensor, or a STOP while in the fallback, does
			// nothing. A real switch removes the old source before adding the new one and updates
			// the flag last.
			if("jp.co.welrirel.android.gripsensor.ACTION_GRIPSENSOR_START".equals(action)) {
				if (!gripSensorStarted) {
					GripCatcher.this.unregisterUserPresent();
					GripCatcher.this.startGripSensor();
					gripSensorStarted = true;
				}
			} else if("jp.co.welrirel.android.gripsensor.ACTION_GRIPSENSOR_STOP".equals(action)) {
				if (gripSensorStarted) {
					GripCatcher.this.stopGripSensor();
					GripCatcher.this.registerUserPresent();
					gripSensorStarted = false;
				}
			}
		}
	};

}
