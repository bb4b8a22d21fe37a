/*
 * Reads system properties by the first working route. With the shared library present it uses the
 * service binder, or SystemPropertiesFallback when there is no binder; without the library it uses
 * SystemPropertiesWrapper. A missing class drops to the fallback, and total failure gives an empty
 * string or the caller's default.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopar.library.SystemPropertiesWrapper;
import properties.SystemPropertiesFallback;

public abstract class SystemPropertyReader {
    public static String getString(String key) {
        try {
            // isLibraryAvailable passes no context. It depends on SystemServiceManager having
            // stored a context or cached a result earlier; otherwise it is false and the wrapper
            // route is used.
            if (SystemServiceManager.isLibraryAvailable()) {
                IEmopaSystemService srv = SystemServiceManager.getService();
                if (srv != null) {
                    return srv.getOnSystemPropertiesWrapper(key);
                }
                return SystemPropertiesFallback.getSystemProperty(key);
            }
            return SystemPropertiesWrapper.get(key);
        } catch (NoClassDefFoundError ex) {
            try {
                return SystemPropertiesFallback.getSystemProperty(key);
            } catch (NoClassDefFoundError ex2) {
                // When both routes lack their classes, the first error is the one printed.
                ex.printStackTrace();
                return "";
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same routing as getString, but the context can seed SystemServiceManager's stored context,
     * and every failure returns def.
     */
    public static int getInt(Context context, String key, int def) {
        try {
            if (SystemServiceManager.checkLibraryAvailable(context)) {
                IEmopaSystemService srv = SystemServiceManager.getService();
                if (srv != null) {
                    return srv.getIntOnSystemPropertiesWrapper(key, def);
                }
                return SystemPropertiesFallback.getSystemProperty(key, def);
            }
            return SystemPropertiesWrapper.getInt(key, def);
        } catch (NoClassDefFoundError ex) {
            try {
                return SystemPropertiesFallback.getSystemProperty(key, def);
            } catch (NoClassDefFoundError ex2) {
                ex.printStackTrace();
                return def;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return def;
    }
}
