/*
 * Watches for location mode broadcasts and tells a listener only when location switches between on
 * and off. startMonitoring registers the receiver and seeds the last-known state. Each broadcast
 * then reads the mode through LocationModeUtils and calls notifyChanged, which compares it with
 * that state. stopMonitoring unregisters the receiver; calling it when the receiver is not
 * registered makes unregisterReceiver throw IllegalArgumentException.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * ロケーションモード変更を監視します。
 * 監視を開始すると、ロケーションモードが変化するごとにリスナーを通知します。
 */
public class LocationModeMonitor {

	/******************************
	 * Fields
	 ******************************/

	/** コンテキスト */
	private Context context;

	/**
	 * ロケーションモード変更時の通知処理を行うリスナー
	 */
	private LocationModeListener listener;

	/** ロケーションモード変更監視用インテントReceiver */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast does not guarantee the on/off state changed, for example when
				// switching between two enabled modes. notifyChanged filters those cases out.
				boolean enabled = isLocationModeOn();
				notifyChanged(enabled);
			} catch(Settings.SettingNotFoundException e) {
				// If the setting cannot be read, this broadcast produces no notification and the
				// stored state stays as it was.
				e.printStackTrace();
			}

		}
	};
	/** 最後のロケーションモードの状態 */
	private boolean locationEnabled = false;


	/******************************
	 * Constructor
	 ******************************/

	/**
	 * LocationModeMonitorコンストラクタ。
	 * @param context コンテキスト
	 * @param listener ロケーションモード変更監視リスナー
	 */
	public LocationModeMonitor(Context context, LocationModeListener listener){
		this.context = context;
		this.listener = listener;
	}


	/******************************
	 * Private methods
	 ******************************/

	/**
	 * 現在のロケーションモードの状態を取得します。
	 *
	 * @return ロケーションモードがオンの場合はtrue
	 * @throws SettingNotFoundException
	 */
	private boolean isLocationModeOn() throws Settings.SettingNotFoundException {
		// Any non-zero mode counts as on. This is broader than LocationModeUtils.isLocationOn,
		// which accepts only 1 or 3.
		return LocationModeUtils.getLocationMode(context) != 0;
	}

	/**
	 * ロケーションモードの変化を通知します。
	 * @param locationEnabled ロケーションモードがオンの場合はtrue
	 */
	private void notifyChanged(boolean locationEnabled) {

		// ロケーションモード状態が前回値に対して変化があった場合に通知
		if (this.locationEnabled != locationEnabled) {
			// The listener is called before the state is stored, so if it throws, the next
			// broadcast reports the same change again.
			listener.onLocationModeChanged(locationEnabled);
			this.locationEnabled = locationEnabled;
		}
	}


	/******************************
	 * Public methods
	 ******************************/

	/**
	 * ロケーションモード監視を開始します。
	 * @return ロケーションモードがオンの場合はtrue
	 */
	public boolean startMonitoring() {

		// The receiver is registered before the initial state is read, so a change in between
		// still arrives as a broadcast.
		context.registerReceiver(receiver,
				new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
				Context.RECEIVER_EXPORTED);
		// 初期状態の取得
		try {
			if (!isLocationModeOn()){
				locationEnabled = false;
				// Starting with location off means the first broadcast that reports on triggers a
				// notification.
				return false;
			}
		} catch (Settings.SettingNotFoundException e) {
			// An unreadable setting falls through to treating location as on, and the method
			// returns true.
			e.printStackTrace();
		}

		locationEnabled = true;
		return true;
	}

	/**
	 * ロケーションモード監視を停止します。
	 */
	public void stopMonitoring() {
		// This must match an earlier startMonitoring call on this instance.
		context.unregisterReceiver(receiver);
	}


	/******************************
	 * Classes
	 ******************************/

	/**
	 * LocationModeMonitorでロケーションモードの変化を受け取るリスナーを定義するinterface。
	 */
	public interface LocationModeListener {

		/**
		 * ロケーションモードの状態の変化を通知します。
		 * 状態が前回から変化した時に呼び出されます。
		 * @param enabled ロケーションモードがオンの場合はtrue
		 */
		void onLocationModeChanged(boolean enabled);
	}
}
