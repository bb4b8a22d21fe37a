/*
 * Reports the device's advertising ID only after the user has turned it on through a boolean kept
 * in private shared preferences, which defaults to off. When the flag is off, ad tracking is
 * limited, or the lookup fails, a fixed marker string is returned in place of an ID, so callers
 * get a string instead of an exception from the lookup.
 */
package app.advertising;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public abstract class AdvertisingId {

    /**
     * Marker strings returned in place of a real ID; they are assigned once in the static block
     * below.
     */
    private static String ERROR_VALUE;
    private static String DISAPPROVED;
    private static String OPT_OUT;

    static {
        OPT_OUT = "off";
        ERROR_VALUE = "error";
        DISAPPROVED = "disapproval";
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("shcdl_feed", Context.MODE_PRIVATE);
        return pref.getBoolean("AdvertisingIdEnable", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences("shcdl_feed", Context.MODE_PRIVATE);
        SharedPreferences.Editor pEditor = pref.edit();
        pEditor.putBoolean("AdvertisingIdEnable", enabled);
        // commit writes to storage before returning, so the caller blocks until the flag is saved.
        pEditor.commit();
    }

    public static String getAdvertisingId(Context context) {
        String advertisingId;
        if(!isEnabled(context)) {
            return DISAPPROVED;
        }

        try {
            // Blocks while it talks to Google Play services and throws when called on the main
            // thread; that failure, like any other, falls to the catch below and yields the error
            // marker.
            AdvertisingIdClient.Info advertisingIdInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (advertisingIdInfo.isLimitAdTrackingEnabled()) {
                //オプトアウト
                advertisingId = OPT_OUT;
            } else {
                advertisingId = advertisingIdInfo.getId();
            }
        } catch (Exception e) {
            //エラー
            advertisingId = ERROR_VALUE;
        }

        return advertisingId;
    }
}
