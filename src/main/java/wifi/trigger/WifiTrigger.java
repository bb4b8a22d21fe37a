/*
 * Learns which Wi-Fi access points belong to home and which to a speakable place, based on the
 * device's location. When onTimedValue gets an event with accuracy 1, it records that the
 * connection changed, snapshots the current connection info and asks the base class for an update.
 * onLocationChanged works through WifiPrefStore. When near home or a speakable place and connected
 * to Wi-Fi, it saves the current access point for that place, or removes it if it is saved for the
 * other place. When near neither, it removes the access point snapshot taken at the last change.
 */
package wifi.trigger;

import app.db.HomesDao;

import app.device2.CatcherManager;
import app.device2.Logger2;

import app.environment.listener.TimedValueListener;

import app.util.DebugLog;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

/**
 * どのアクセスポイントに接続しているかチェックします
 *
 */
public class WifiTrigger extends LocationTrigger implements TimedValueListener {
    private static final String TAG = "WifiTrigger";
    private Context context;
    private WifiPrefStore prefStore;
    /**
     * Set by onTimedValue and cleared at the end of every onLocationChanged, so only the first
     * location update after a change can remove an access point.
     */
    private boolean wifiChanged = false;
    /**
     * Holds the connection info as it was at the last change, not at the location update.
     */
    private WifiInfo connectedWifi = null;

    public WifiTrigger(Context context, LocationTrigger.TriggerCallback callback,
                       CatcherManager catcherManager, int updateIntervalSec) {
        super(context, callback, catcherManager, updateIntervalSec);
        this.context = context;
        prefStore = new WifiPrefStore(context);
    }

    private WifiInfo getCurrentWifiInfo() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /**
     * 親クラスから呼び出される処理
     */
    @Override
    public void onLocationChanged(Location loc) {
        // 自宅付近、または発話可能な場所付近にいる場合
        boolean isNearHome = HomesDao.isNearHomeWithFlag(context);
        boolean isNearSpeakable = HomesDao.isNearSpeakablePlace(context);
        if (isNearHome || isNearSpeakable) {
            // Wi-Fiに接続中なら、接続中のアクセスポイントを登録または削除する
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                WifiInfo wifiInfo = getCurrentWifiInfo();

                // Home wins when both places are near. Moving an access point between places takes
                // two calls: an access point saved as speakable is removed here, and only the next
                // call while still near home saves it as home.
                if (isNearHome) {
                    if (prefStore.isSpeakableWifi(wifiInfo)) {
                        prefStore.removeWifi(wifiInfo);
                        DebugLog.debugLog(TAG,
                                "remove speakable wifi info: " + wifiInfo.getBSSID());
                    } else {
                        prefStore.registerHomeWifi(wifiInfo);
                        DebugLog.debugLog(TAG,
                                "register home wifi info: " + wifiInfo.getBSSID());
                    }
                } else if (isNearSpeakable) {
                    if (prefStore.isHomeWifi(wifiInfo)) {
                        prefStore.removeWifi(wifiInfo);
                        DebugLog.debugLog(TAG,
                                "remove home wifi info: " + wifiInfo.getBSSID());
                    } else {
                        prefStore.registerSpeakableWifi(wifiInfo);
                        DebugLog.debugLog(TAG,
                                "register speakable wifi info: " + wifiInfo.getBSSID());
                    }
                }
            }
        } else {
            // どちらの場所付近にもいない場合、
            // 接続状態の変化時に取得したアクセスポイントが登録済みなら削除
            if (wifiChanged && connectedWifi != null){
                // Uses the snapshot taken at the change event; if it matches neither saved BSSID,
                // nothing is removed.
                prefStore.removeWifi(connectedWifi);
            }
        }
        wifiChanged = false;
    }

    @Override
    public void onTimedValue(long nanotime, int accuracy) {
        Logger2.debug(TAG, "onWifiChange type:" + accuracy);
        // Other accuracy values are only logged.
        if (accuracy == 1){
            wifiChanged = true;
            // 接続していれば、そのAP情報を取得
            connectedWifi = getCurrentWifiInfo();
            requestUpdate(1);
        }
    }

    @Override
    public void onStart() {
        getStore().unregisterAll(this, new Handler());
    }

    @Override
    public void onStop() {
        getStore().stopAllCatchers(this);
    }
}
