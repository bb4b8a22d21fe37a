/*
 * Turns screen-off events into location requests: whenever a local broadcast with the app's
 * screen-off action arrives, requestUpdate(2) is called on the inherited trigger. Locations
 * delivered back to this class are ignored. onStart must run before any event can be seen, and
 * onStop removes the receiver again.
 */
package app.location.catcher;

import app.device2.CatcherManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

public class ScreenOffLocationCatcher extends LocationTrigger {
	BroadcastReceiver screenOffReceiver = null;

	public ScreenOffLocationCatcher(final Context context, final TriggerCallback callback,
			final CatcherManager manager, final int requestId) {
		super(context, callback, manager, requestId);
	}

	/**
	 * Left empty, so locations reaching this trigger have no effect here.
	 */
	@Override
	public void onLocationChanged(final Location location) {
	}

	@Override
	public void onStart() {
		// 画面OFF受信
		screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				requestUpdate(2);
			}
		};
		// LocalBroadcastManager delivers only intents sent through it inside this process, so a
		// system broadcast with the same action never reaches this receiver.
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
		bm.registerReceiver(screenOffReceiver, new IntentFilter(
				"jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));

	}

	@Override
	public void onStop() {
		// 画面OFF受信の解除
		if (screenOffReceiver != null) {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
			bm.unregisterReceiver(screenOffReceiver);
		}
	}
}
