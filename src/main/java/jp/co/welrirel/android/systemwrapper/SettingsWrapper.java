/*
 * Reads settings through the system service from SystemServiceManager when its library is
 * available, with a local fallback only for strings.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.ContentResolver;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopar.library.SettingsEXWrappar;

public abstract class SettingsWrapper {
    /**
     * Returns -1 when the library is unavailable, the service is null or the call throws;
     * defaultValue is only passed on to the service and is never returned here.
     */
    public static int getIntSetting(String key, int defaultValue) {
        if (SystemServiceManager.isLibraryAvailable()) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.getIntOnSettingsEXWrappar(key, defaultValue);
                }
                return -1;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Without the library, the string comes from SettingsEXWrappar.System using the given
     * ContentResolver; with the library, a null service or a RemoteException yields null.
     */
    public static String getStringSetting(ContentResolver contentResolver, String key) {
        if (SystemServiceManager.isLibraryAvailable()) {
            String value = null;
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service == null) {
                    return null;
                }
                value = service.getStringOnSettingsEXWrappar(key);
                return value;
            } catch (RemoteException e) {
                e.printStackTrace();
                return value;
            }
        }
        return SettingsEXWrappar.System.getString(contentResolver, key);
    }

    /**
     * Returns null whenever the library is unavailable, the service is null or the call fails.
     */
    public static String getUriSetting(String key) {
        if (SystemServiceManager.isLibraryAvailable()) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.getUriForOnSettingsEXWrappar(key);
                }
                return null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
