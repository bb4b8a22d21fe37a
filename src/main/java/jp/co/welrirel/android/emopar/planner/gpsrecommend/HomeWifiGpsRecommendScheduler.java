/*
 * Variant of the scheduler that sets no alarms and instead ties reminders to the dispatcher's
 * settings observer. While location is off and the home Wi-Fi preference is false, it asks the
 * callback to register that observer. It unregisters the observer when location is on or the
 * preference becomes true. A local user-present broadcast, registered in the constructor, makes
 * the callback re-read the location mode and call setEnabled again. stop undoes all three
 * registrations.
 */
package jp.co.welrirel.android.emopar.planner.gpsrecommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class HomeWifiGpsRecommendScheduler extends GpsRecommendScheduler {

	private BroadcastReceiver userPresentReceiver;
	private HomeWifiPreferenceListener wifiListener = null;

	/**
	 * Watches the default shared preferences so a change of preference_setting_home_use_wifi takes
	 * effect at once; an absent value counts as false.
	 */
	private class HomeWifiPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public boolean isHomeWifiEnabled() {
			return PreferenceManager.getDefaultSharedPreferences(context)
					  .getBoolean("preference_setting_home_use_wifi", false);
		}

		public void register() {
			PreferenceManager.getDefaultSharedPreferences(context)
					  .registerOnSharedPreferenceChangeListener(this);
		}

		public void unregister() {
			PreferenceManager.getDefaultSharedPreferences(context)
					  .unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(key.equals("preference_setting_home_use_wifi")) {
				boolean isHomeWifiEnabled = isHomeWifiEnabled();
				applyHomeWifiState(isHomeWifiEnabled);
			}
		}
	}

	HomeWifiGpsRecommendScheduler(Context context, GpsRecommendCallback callback) {
		super(context, callback);
		registerUserPresentReceiver(context);
	}

	/**
	 * Acts only while location is off; with location on, the observer stays as setEnabled left it.
	 */
	private void applyHomeWifiState(boolean isWifiEnabled) {
		if (!callback.isLocationEnabled()) {
			if(isWifiEnabled) {
				stopObserving();
			} else {
				startObserving();
			}
		}
	}

	private void startObserving() {
		callback.registerSettingsObserver();
	}

	private void stopObserving() {
		callback.unregisterSettingsObserver();
	}

	@Override
	protected void startScheduling(boolean locationEnabled) {
		// The preference listener has to exist before setEnabled, which reads it when location is
		// off.
		wifiListener = new HomeWifiPreferenceListener();
		wifiListener.register();
		setEnabled(locationEnabled);
	}

	@Override
	public void setEnabled(boolean isLocationEnabled) {
		if (isLocationEnabled) {
			stopObserving();
		} else {
			// With the home Wi-Fi preference on, nothing is registered, so no reminder path starts
			// while location is off.
			if (!wifiListener.isHomeWifiEnabled()) {
				startObserving();
			}
		}
	}

	@Override
	protected void stop() {
		stopObserving();
		if(userPresentReceiver!=null) {
			LocalBroadcastManager.getInstance(context)
						    .unregisterReceiver(userPresentReceiver);
		}
		if(wifiListener != null) {
			wifiListener.unregister();
		}
	}

	public void registerUserPresentReceiver(Context context){
		final IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");

		userPresentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("jp.co.welrirel.android.emopa.action.local.USER_PRESENT")){
					// Each user-present broadcast re-reads the location mode through the planner,
					// which calls back into setEnabled.
					callback.onSettingsChanged();
				}
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(userPresentReceiver, filter);
	}
}
