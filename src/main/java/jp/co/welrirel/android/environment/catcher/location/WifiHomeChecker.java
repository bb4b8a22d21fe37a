/*
 * Decides from the connected Wi-Fi network whether the device is at home or at a speakable place,
 * and keeps the stored landmark location in homeLocation, with null meaning neither. onTimedValue
 * refreshes or clears that location. While the LocationCatcher's own location is not started, a
 * connect pushes the location straight to the catcher, and homeDetected makes the next disconnect
 * push null. A preference that defaults to on gates all of this, and changes to it are watched
 * between start and stop.
 */
package jp.co.welrirel.android.environment.catcher.location;

import app.db.HomesDao;

import app.environment.listener.TimedValueListener;

import app.device2.Logger2;
import app.device2.CatcherManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import wifi.trigger.WifiPrefStore;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * 接続中のWiFiから在宅を判定する。
 */
class WifiHomeChecker implements TimedValueListener, SharedPreferences.OnSharedPreferenceChangeListener {

	final private static String TAG = "WifiHomeChecker";
	final private Context context;
	final private CatcherManager registry;
	final private LocationCatcher catcher;
	/**
	 * Landmark location found for the current network; null when the network is neither a home nor
	 * a speakable network, or when the check is switched off.
	 */
	private Location homeLocation = null;
	/**
	 * Set when a location was pushed straight to the catcher, so only then does a disconnect send
	 * it a null location.
	 */
	private boolean homeDetected = false;

	WifiHomeChecker(final Context context, final CatcherManager sensor, final LocationCatcher catcher) {
		this.context = context;
		this.registry = sensor;
		this.catcher = catcher;
	}

	private void refreshHomeFromWifi() {
		// 接続先WiFiが自宅・読み上げ可能場所として記録されているかチェックする
		WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		final WifiPrefStore wifiStore = new WifiPrefStore(context);
		// Reset first so that a network matching neither list, or a list match with no stored
		// record, leaves isInHome false.
		this.homeLocation = null;
		// A home network takes precedence; the speakable list is consulted only when the network
		// is not a home network.
		if (wifiStore.isHomeWifi(wifiInfo)) {
			LandmarkData ld = HomesDao.getHomeRecord(context);
			if (ld != null) {
				Logger2.debug(TAG, "SET HOME wifi:" + wifiInfo.getBSSID());
				this.homeLocation = ld.getLocation();
				// The location is stamped with the current time rather than whatever time the
				// stored record carried.
				homeLocation.setTime(System.currentTimeMillis());
			}
		} else if (wifiStore.isSpeakableWifi(wifiInfo)) {
			LandmarkData ld = HomesDao.getSpeakablePlaceRecord(context);
			if (ld != null) {
				Logger2.debug(TAG, "SET SPEAKABLE_PLACE wifi:" + wifiInfo.getBSSID());
				homeLocation = ld.getLocation();
				homeLocation.setTime(System.currentTimeMillis());
			}
		}
	}

	private boolean isUseWifiForHome() {
		if (context == null)
			return false;
		// A missing setting reads as true, so Wi-Fi detection stays on until the setting is turned
		// off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"preference_setting_home_use_wifi", true);
	}

	void stop() {
		if (context == null)
			return;
		registry.stopAllCatchers(this);
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onTimedValue(long elapsedRealtime, int val) {
		// With the setting off, every event only clears homeLocation; homeDetected is not touched
		// here.
		if (!isUseWifiForHome()) {
			this.homeLocation = null;
			return;
		}
		
		// The log messages name 1 as a connect and 2 as a disconnect; any other value is only
		// logged.
		switch (val) {
		case 1:
			Logger2.debug(TAG, "onWifiConnectChange EVENT_CONNECTED");
			refreshHomeFromWifi();
			// The location goes straight to the catcher only while its own location is not
			// started; otherwise it is left for getHomeLocation.
			if (! catcher.isLocationStarted()) {
				Logger2.debug(TAG, "Detect in Home(Location not enbaled)");
				catcher.onLocation(homeLocation);
				homeDetected = true;
			}
			break;
		case 2:
			Logger2.debug(TAG, "onWifiConnectChange EVENT_DISCONNECTED");
			homeLocation = null;
			if (homeDetected) {
				Logger2.debug(TAG, "Detect out Home");
				catcher.onLocation(null);
				homeDetected = false;
			}
			break;
		default :
			Logger2.debug(TAG, "onWifiConnectChange TYPE:" + val);

		}
	}
	/**
	 * Wifiで判断された自宅ロケーションを返す。
	 * @return 自宅ロケーション。在宅でなければnull
	 */
	public Location getHomeLocation() {
		Logger2.debug(TAG, "Detect in Home(Location enbaled but null)");
		return this.homeLocation;
	}

	/**
	 *  自宅にいるかWifiで判断を行う。
	 * @return 自宅にいればtrue
	 */
	public boolean isInHome() {
		Logger2.debug(TAG,"isInHome:"+(this.homeLocation!=null));
		return this.homeLocation != null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		if (!"preference_setting_home_use_wifi".equals(key)) {
			return;
		}
		boolean useWifi = prefs.getBoolean("preference_setting_home_use_wifi", true);
		if (useWifi) {
			refreshHomeFromWifi();
		} else {
			this.homeLocation = null;
			// Turning the setting off also forgets a pushed detection, so a later disconnect sends
			// nothing to the catcher.
			homeDetected = false;
		}
	}

	public void setHomeDetected(boolean homeDetected) {
		this.homeDetected = homeDetected;
	}
	
	void start() {
		if (context == null)
			return;
		registry.unregisterAll(this, new Handler());
		if (isUseWifiForHome()) {
			refreshHomeFromWifi();
		}
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}
}
