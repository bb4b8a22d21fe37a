/*
 * Answers whether the voice-trigger feature is supported, available and switched on. All three
 * checks start from device support through PrefValueType. Availability also needs
 * EditionUtility.getVersion() to equal 5, and enablement also reads a default shared preference
 * and the consent manager.
 */
package app.tormevan;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.consent.ConsentPreferenceManager;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.PrefValueType;

public abstract class TormeVanUtils {

    public static boolean isTormeVanAvailable(final Context context) {
        return isDeviceSupported(context) && EditionUtility.getVersion() == 5;
    }

    public static boolean isDeviceSupported(final Context context) {
        return PrefValueType.isVoiceTriggerAvailable(context);
    }

    public static boolean isTormeVanEnabled(final Context context) {
        // An unsupported device returns false before preferences or consent are read.
        if (!isDeviceSupported(context)) {
            return false;
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final ConsentPreferenceManager consentManager =
                ConsentPreferenceManager.getInstance(context);
        final boolean permission = consentManager.isFullyAgreedFor("tormevan");
        // Off until the preference is set, and it also needs full consent for "tormevan".
        return pref.getBoolean("preference_tormevan_on", false) && permission;
    }
}
