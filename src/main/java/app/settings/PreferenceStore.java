/*
 * Wraps the default SharedPreferences with typed getters and setters for app flags, plus static
 * helpers that count and export preferences for backup. Changes to the policy agreement and to the
 * effective Emopar flag are announced to observers of PreferenceProvider.CONTENT_URI. Several
 * reads fall back on other keys, so a value can be true before its own key is written.
 */
package app.settings;

import app.appliance2.ApplianceUtility;
import app.device.HealthSupportSettings;
import app.home.StartupProgressManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.backup.PreferenceVirtualDBRecord;
import jp.co.welrirel.android.emopar.preference.PreferenceProvider;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.WelcomeSheetWrapper;

public class PreferenceStore {
    private static final List modelBlacklist = Arrays.asList(new String[]{"SH-M03"});
    private static final List modelWhitelist = Arrays.asList(new String[]{"SW001SH"});
    private final Context context;
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Counts the entries a backup would hold: all keys minus the pending-restore flag and any
     * health-support, linked or SD-card URI key, matching the filter in collectBackupRecords. With
     * 10 keys, one of them pending-restore and two others matched by the helpers, the result is 7.
     */
    public static int countUserPrefs(Context context) {
        Map<String, ?> raw = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        int count = raw.size();
        if (raw.containsKey("preference_pending_restore")) {
            count--;
        }
        for (String key : raw.keySet()) {
            if (HealthSupportSettings.isHealthSupportPreferenceKey(key) || ApplianceUtility.isLinkedPreferenceKey(key) || "pref_key_sdcard_uri".equals(key)) {
                count--;
            }
        }
        return count;
    }

    public static List collectBackupRecords(Context context) {
        List<PreferenceVirtualDBRecord> pairs = new ArrayList<>();
        Object emoparEnable = null;
        Map<String, ?> raw = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> e : raw.entrySet()) {
            String key = e.getKey();
            Object value = raw.get(key);
            // Held back from the loop; when the key is absent no enable record is written at all.
            if ("preference_emopar_enable".equals(key)) {
                emoparEnable = value;
            } else if (!"preference_pending_restore".equals(key) && !"pref_key_sdcard_uri".equals(key) && !HealthSupportSettings.isHealthSupportPreferenceKey(key) && !ApplianceUtility.isLinkedPreferenceKey(key)) {
                pairs.add(new PreferenceVirtualDBRecord(key, value));
            }
        }
        // The enable flag is stored last
        if (emoparEnable != null) {
            pairs.add(new PreferenceVirtualDBRecord("preference_emopar_enable", emoparEnable));
        }
        return pairs;
    }

    /**
     * Writes and notifies only the first time, so repeat calls send no change notification.
     */
    public void agreeToPolicy() {
        if (!isPolicyAgreed()) {
            this.prefs.edit().putBoolean("preference_acceptable_policy_agreement", true).apply();
            this.context.getContentResolver().notifyChange(PreferenceProvider.CONTENT_URI, null);
        }
    }

    public void clearRestoring() {
        SharedPreferences.Editor e = this.prefs.edit();
        e.remove("preference_after_restoring");
        e.apply();
    }

    /**
     * Always 0 on the Nfp edition; otherwise the stored mode if it is 0 or 1, and 0 when unset or
     * for anything else, so a stored 2 gives 0.
     */
    public int getLiveEffectMode() {
        if (EditionUtility.isNfpEdition(this.context)) {
            return 0;
        }
        int mode = this.prefs.getInt("preference_live_effect_mode", 0);
        if (mode == 0 || mode == 1) {
            return mode;
        }
        return 0;
    }

    public SharedPreferences getPreferences() {
        return this.prefs;
    }

    public boolean isPolicyAgreed() {
        return this.prefs.getBoolean("preference_acceptable_policy_agreement", false);
    }

    public boolean isRestoring() {
        return this.prefs.getBoolean("preference_after_restoring", false);
    }

    /**
     * Migration removes the old mode key, so the default here is getLiveEffectMode() == 0, which
     * is then always true: BGM is on unless its own key says otherwise.
     */
    public boolean isBgmEnabled() {
        migrateLiveEffectMode();
        return this.prefs.getBoolean("preference_emopa_bgm", getLiveEffectMode() == 0);
    }

    /**
     * First launch means the Emopar flag has never been written, whatever its value.
     */
    public boolean isFirstLaunch() {
        return !this.prefs.contains("preference_emopar_enable");
    }

    /**
     * The explicit flag wins; while it is unset the partial-enable flag stands in, so
     * setPartialEnable(true) alone makes this true.
     */
    public boolean isEmoparEnabled() {
        boolean partial = this.prefs.getBoolean("preference_partial_enable", false);
        return this.prefs.getBoolean("preference_emopar_enable", partial);
    }

    public boolean isHotStart() {
        return this.prefs.getBoolean("preference_hot_start", false);
    }

    public boolean isLockscreenVisible() {
        return this.prefs.getBoolean("preference_emopa_lockscreen_visible", true);
    }

    /**
     * True only while StartupProgressManager reports startup unfinished and the flag is on.
     */
    public boolean isEmoparAvailable() {
        return !StartupProgressManager.isFinished(this.context) && isEmoparEnabled();
    }

    public boolean isPendingRestore() {
        return this.prefs.getBoolean("preference_pending_restore", false);
    }

    /**
     * Whether an outside app's trigger intent (ExternalTriggerReceiveActivity) makes the character
     * speak; the basic settings' check box, off until the user turns it on.
     */
    public boolean isExternalTriggerEnabled() {
        return this.prefs.getBoolean("preference_external_trigger", false);
    }

    public boolean isSpeakWithTalkStyle() {
        return this.prefs.getBoolean("preference_speak_with_talk_style", true);
    }

    public void saveAppVersion() {
        PackageManager pm = this.context.getPackageManager();
        try {
            // Any exception, such as an unknown package name, is printed and nothing is stored.
            int versionCode = pm.getPackageInfo(this.context.getPackageName(), 0).versionCode;
            SharedPreferences.Editor e = this.prefs.edit();
            e.putInt("preference_app_version", versionCode);
            e.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refuses to turn the flag on while the welcome sheet state is 1, returning false; turning it
     * off always succeeds. The notification fires only when the effective value changes: with the
     * flag unset and partial enable true, enabling writes the key but notifies nobody.
     */
    public boolean setEmoparEnabled(boolean enabled) {
        if (enabled && WelcomeSheetWrapper.getWelcomeSheetState() == 1) {
            return false;
        }
        boolean currentlyEnabled = isEmoparEnabled();
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("preference_emopar_enable", enabled);
        e.apply();
        if (!(currentlyEnabled == enabled)) {
            this.context.getContentResolver().notifyChange(PreferenceProvider.CONTENT_URI, null);
        }
        return true;
    }

    public void markRestoring() {
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("preference_after_restoring", true);
        e.apply();
    }

    public void setHotStart(boolean value) {
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("preference_hot_start", value);
        e.apply();
    }

    public void setPendingRestore(boolean value) {
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("preference_pending_restore", value);
        e.apply();
    }

    public void setPartialEnable(boolean value) {
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("preference_partial_enable", value);
        e.apply();
    }

    /**
     * Converts the old int mode to the BGM boolean, mode 0 to true and any other value to false,
     * and drops the old key so it converts only once.
     */
    public void migrateLiveEffectMode() {
        if (this.prefs.contains("preference_live_effect_mode")) {
            int oldMode = this.prefs.getInt("preference_live_effect_mode", 0);
            SharedPreferences.Editor e = this.prefs.edit();
            e.putBoolean("preference_emopa_bgm", oldMode == 0);
            e.remove("preference_live_effect_mode");
            e.apply();
        }
    }
}
