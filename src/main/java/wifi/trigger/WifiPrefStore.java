/*
 * Keeps two saved access-point BSSIDs in the default shared preferences, one under a home key and
 * one under a speakable-place key. It checks a WifiInfo against them, saves its BSSID, or removes
 * a matching entry.
 */
package wifi.trigger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;

import androidx.preference.PreferenceManager;

public class WifiPrefStore {
    private SharedPreferences prefs;

    public WifiPrefStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String getValue(String key) {
        return prefs.getString(key, null);
    }

    private boolean matchesBssid(WifiInfo info, String key) {
        String saved = getValue(key);
        // Having nothing saved and having no connection info both count as no match.
        if (saved == null) return false;
        if (info == null) return false;
        return saved.equals(info.getBSSID());
    }

    private void saveBssid(String bssid, String key) {
        SharedPreferences.Editor edit = prefs.edit();
        // A null BSSID writes nothing and leaves any earlier value in place; apply stores the
        // change asynchronously.
        if (bssid != null) {
            edit.putString(key, bssid);
        }
        edit.apply();
    }

    private void saveBssidFrom(WifiInfo info, String key) {
        String bssid = info != null ? info.getBSSID() : null;
        saveBssid(bssid, key);
    }

    /** 自宅として登録されたAPか */
    public boolean isHomeWifi(WifiInfo info) {
        return matchesBssid(info, "preference_home_wifi_ap");
    }

    public boolean isSpeakableWifi(WifiInfo info) {
        return matchesBssid(info, "preference_speakableplace_wifi_ap");
    }

    /** 設定情報からWiFiを削除 */
    public void removeWifi(WifiInfo info) {
        String bssid = info.getBSSID();
        if (bssid == null) return;

        // 保存された情報と一致するか確認し、一致すれば削除対象キーを決定
        String key = "preference_home_wifi_ap";
        // The home key is checked first, so if both keys hold this BSSID only the home entry is
        // removed; when neither matches, nothing is touched.
        boolean match = bssid.equals(getValue(key));
        if (!match) {
            key = "preference_speakableplace_wifi_ap";
            match = bssid.equals(getValue(key));
            if (!match) return; // どちらとも一致しないなら何もしない
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /** 今の接続アクセスポイントを自宅として設定情報に登録 */
    public void registerHomeWifi(WifiInfo info) {
        // Overwrites any previously saved home BSSID, since each key keeps only one value.
        saveBssidFrom(info, "preference_home_wifi_ap");
    }

    public void registerSpeakableWifi(WifiInfo info) {
        saveBssidFrom(info, "preference_speakableplace_wifi_ap");
    }
}
