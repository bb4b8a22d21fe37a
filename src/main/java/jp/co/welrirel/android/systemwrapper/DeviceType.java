package jp.co.welrirel.android.systemwrapper;

import android.content.Context;

/**
 * Device checks under the name some callers use. Only isNfp is here: getModel()/Model and nss()
 * are called too, but no file shows what decides them.
 */
public abstract class DeviceType {
    public static boolean isNfp(Context context) {
        return EditionUtility.isNfpEdition(context);
    }
}
