package app.device;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.speech.SpeechRecognizer;

import androidx.preference.PreferenceManager;

import java.util.List;

/**
 * Microphone, headset and voice recognition state of the device.
 */
public abstract class VoiceUtility {

    /** The device has a microphone. */
    public static boolean hasVoiceDevice(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /** Voice input can be used: a microphone and a speech recognizer are present. */
    public static boolean isSupported(Context context) {
        return hasVoiceDevice(context) && SpeechRecognizer.isRecognitionAvailable(context);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The microphone can be listened to now: present, permitted, not muted and not taken by a
     * call. When reasons is given, each failed condition is added to it.
     */
    public static boolean canPlay(Context context, List<String> reasons) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean ok = true;
        if (!hasVoiceDevice(context)) {
            ok = addReason(reasons, "no microphone");
        }
        if (!hasRecordAudioPermission(context)) {
            ok = addReason(reasons, "no permission");
        }
        if (am.isMicrophoneMute()) {
            ok = addReason(reasons, "muted");
        }
        if (am.getMode() != AudioManager.MODE_NORMAL) {
            ok = addReason(reasons, "in call");
        }
        return ok;
    }

    private static boolean addReason(List<String> reasons, String reason) {
        if (reasons != null) {
            reasons.add(reason);
        }
        return false;
    }

    /** A wired, USB or Bluetooth headset is connected for output. */
    public static boolean isHeadsetPlugged(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /** The Bluetooth headset microphone (SCO) is on. */
    public static boolean isHeadsetMicOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isBluetoothScoOn();
    }

    /**
     * The code of the current voice recognition engine ("NC", "NR", "FD"), or null when none is
     * set.
     */
    public static String getRegionCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("setting_current_voicerecog_engine", null);
    }

    /** Sets the greeting-talk setting to the default given for devices without voice input. */
    public static void setGreetMoreTalkDefault(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_greet_more_talk_dftoff", enabled).apply();
    }

    /**
     * How often one speak of a scenario was spoken and when last. The voice PF's announcer keeps
     * these counts; this device has no voice PF (ValvoRioManager), so there is no record: null.
     */
    public static TimedCount querySpeakInfo(Context context, String scenarioName, String scenarioKey, String speakKey) {
        return null;
    }

    /**
     * The version of the voice PF, sent with the uploads. This device has no voice PF
     * (ValvoRioManager), so there is none: null, and the payload leaves the key out.
     */
    public static String readValvoRio(Context context) {
        return null;
    }

    /**
     * The voice PF restricts its voice activity detection (reported in the uploads). Without a
     * voice PF nothing is restricted.
     */
    public static boolean isWeeklyReminderDue(Context context) {
        return false;
    }
}
