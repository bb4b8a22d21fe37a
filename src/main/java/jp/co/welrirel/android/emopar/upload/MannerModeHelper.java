package jp.co.welrirel.android.emopar.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;

import app.settings.PreferenceVolumeController;
import app.settings.VolumeController;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * Static utilities for manner-mode persistence and volume.
 * Not instantiable; all methods are static.
 */
public abstract class MannerModeHelper {

    /**
     * Returns the stored manner-mode flag, or {@code null} if it has not been set yet.
     *
     * @param context application context
     * @return {@code Boolean.TRUE} if the ringer was in silent/vibrate when saved,
     *         {@code Boolean.FALSE} if normal, or {@code null} if the preference is absent
     */
    public static Boolean readMannerModeSetting(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The contains check keeps "never saved" (null) apart from a saved false. getBoolean's
        // default cannot express that.
        return prefs.contains("manner_mode_setting") ? prefs.getBoolean("manner_mode_setting", false) : null;
    }

    /**
     * Creates the volume controller for the device type and returns its volume.
     *
     * @param context application context
     * @return the volume reported by the controller
     */
    public static int applyVolumeSetting(Context context) {
        int devType = DeviceCapability.getCapabilityLevel(context);
        // Capability level 3 gets the preference-backed controller. Every other level gets the
        // plain one. The controller is built fresh on each call.
        return ((devType == 3)
                ? new PreferenceVolumeController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), devType, PreferenceManager.getDefaultSharedPreferences(context))
                : new VolumeController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), devType)).getVolume();
    }

    /**
     * Reads the current ringer mode and persists whether it is silent/vibrate as the
     * manner-mode flag.
     *
     * @param context activity or application context
     */
    public static void saveMannerModeSetting(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        // Only vibrate and silent count as manner mode. Normal ringer mode stores false.
        boolean isMannerMode = ringerMode == AudioManager.RINGER_MODE_VIBRATE
                || ringerMode == AudioManager.RINGER_MODE_SILENT;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("manner_mode_setting", isMannerMode);
        // apply writes to disk asynchronously. Reads in this process see the new value at once.
        editor.apply();
    }
}
