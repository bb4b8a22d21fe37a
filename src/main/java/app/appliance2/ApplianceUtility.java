/*
 * Static helpers for appliance features. They read and write the appliance flags and the
 * registered list in the default shared preferences, and they ask the package manager whether
 * related apps can be launched. Each boolean getter returns false for a key that has never been
 * written. Each setter writes with apply, which updates the in-memory value at once and persists
 * it in the background. isLinkedPreferenceKey recognises five appliance keys, four of which are
 * written here.
 */
package app.appliance2;

import app.appliance.Appliance2;

import app.memo.VoiceCommandParser;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.util.List;

/**
 * Declared abstract so it is not instantiated; every member is static.
 */
public abstract class ApplianceUtility {
    /**
     * Builds a VIEW intent for the store's web details page of the given package, with the package
     * name appended as given; the caller must start it.
     */
    public static Intent createPlayStoreIntent(String packageName) {
        return new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

    /**
     * Delegates the check to VoiceCommandParser.isSpeechAvailable.
     */
    public static boolean isGooglePlayAvailable(@NonNull Context context) {
        return VoiceCommandParser.isSpeechAvailable(context);
    }

    public static boolean isChecked(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("preference_appliance_checked", false);
    }

    /**
     * True when at least one activity resolves the custom-scheme launch URI, queried with no
     * flags.
     */
    public static boolean isCocoroAirInstalled(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("cocoro-air://launch?"));
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    /**
     * getLaunchIntentForPackage returns null unless the package is installed and has a launchable
     * activity, so a non-null result means true.
     */
    public static boolean isCocoroHomeInstalled(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("jp.co.welrirel.android.cocoroapp.home");
        return intent != null;
    }

    /**
     * The literals are the receivers of equals, so a null key simply gives false, as does any key
     * outside these five.
     */
    public static boolean isLinkedPreferenceKey(String key) {
        return "preference_appliance_linked".equals(key) || "preference_appliance_checked".equals(key) || "preference_appliance_need_ch_enable".equals(key) || "preference_appliance_registered_list".equals(key) || "preference_appliance_on".equals(key);
    }

    public static boolean isLinked(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("preference_appliance_linked", false);
    }

    public static boolean needsChEnable(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("preference_appliance_need_ch_enable", false);
    }

    public static void setCheckedStatus(Context context, boolean checked) {
        DebugLog.debugLog("ApplianceUtility", "setCheckedStatus:" + checked);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("preference_appliance_checked", checked).apply();
    }

    public static void setLinkedStatus(Context context, boolean linked) {
        DebugLog.debugLog("ApplianceUtility", "setLinkedStatus:" + linked);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("preference_appliance_linked", linked).apply();
    }

    public static void setNeedChEnable(Context context, boolean needsChEnable) {
        DebugLog.debugLog("ApplianceUtility", "setNeedChEnable:" + needsChEnable);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("preference_appliance_need_ch_enable", needsChEnable).apply();
    }

    /**
     * Stores the appliances as one comma-separated string, using each appliance's type, or its
     * object id when the type is null or empty. For example, types "a" and "" with object id "x"
     * give "a,x". An empty list writes nothing, so the previous value is kept rather than cleared.
     */
    public static void setRegisteredList(Context context, List<Appliance2> appliances) {
        if (appliances.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Appliance2 a : appliances) {
                String s = a.getApplianceType();
                if (TextUtils.isEmpty(s)) {
                    s = a.getObjectId();
                }
                // A comma goes in only once something has been written, so the string never starts
                // with a separator.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(s);
            }
            DebugLog.debugLog("ApplianceUtility", "setRegisteredList:" + sb.toString());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putString("preference_appliance_registered_list", sb.toString()).apply();
        }
    }
}
