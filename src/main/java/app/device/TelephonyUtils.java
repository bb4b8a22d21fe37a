package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone's SIM and line number, read from TelephonyManager.
 */
public final class TelephonyUtils {
    private TelephonyUtils() {
    }

    /**
     * True when a SIM card is inserted, whether or not it is unlocked yet.
     */
    public static boolean hasSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        int state = tm.getSimState();
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * The SIM's own line number, or null when it is not readable (no permission, no SIM).
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The kind of SIM the handset was sold for, as messages name it: its carrier, or OPEN on an
     * open-market model (CarrierUtility).
     */
    public static String getSimType() {
        return CarrierUtility.getCarrier().name();
    }
}
