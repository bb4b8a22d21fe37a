package app.settings;

import app.device.VolumeSettingsKt;
import app.util.DebugLog;

import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * 音量設定 (SharedPreferences利用系)
 * VolumeDialogPreference から利用する。
 */
public class PreferenceVolumeController extends VolumeController {
    private static final String TAG = "VolumeDialogPreference";

    private SharedPreferences preferences;

    /**
     * -1 means no original volume is held. prepareChange captures only while this is negative, so
     * back-to-back previews keep the volume from before the first one.
     */
    private int savedVolume = -1;

    /**
     * コンストラクタ
     *
     * @param audioManager 対象の AudioManager
     * @param streamType 対象の   ストリームタイプ
     * @param preferences 音量情報を保存する SharedPreferences
     */
    public PreferenceVolumeController(AudioManager audioManager, int streamType, SharedPreferences preferences) {
        super(audioManager, streamType);
        this.preferences = preferences;
    }

    /**
     * 保存されている音量設定を返す
     *
     * @param preferences 音量情報を保存する SharedPreferences
     * @param audioManager メディア音量の取得に使う AudioManager
     * @return 保存されている音量設定
     */
    public static int readVolume(SharedPreferences preferences, AudioManager audioManager) {
        int volume;
        // In sync mode the stored value is ignored and the media volume is returned as is.
        if (VolumeSettingsKt.isMediaVolumeSynced(preferences)) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            // A default of -1 marks that no volume has ever been saved.
            volume = preferences.getInt(VolumeDialogPreference.KEY_EMOPA_VOLUME, -1);
            if (volume < 0) {
                // 存在しない場合はメディア音量の設定を取得してVolumePreferenceの設定値とする。
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                DebugLog.debugLog(TAG, "Shared preference is none. Set default stream volume " + volume);

                // 覚えるのは所定の計算を行った後で
                if (VolumeSettingsKt.hasRelativeVolume(preferences)) {
                    // The relative value is a percentage and integer division truncates. For
                    // example, media volume 11 at 50 gives 5.
                    volume = volume * VolumeSettingsKt.getRelativeVolume(preferences) / 100;
                    // The relative value is cleared and the result saved, so this conversion runs
                    // only once. Without a relative value nothing is saved, and media volume is
                    // read again next time.
                    VolumeSettingsKt.clearRelativeVolume(preferences);

                    saveVolume(preferences, volume);
                }
            }
        }
        return volume;
    }

    /**
     * 音量を保存する
     *
     * @param preferences 音量情報を保存する SharedPreferences
     * @param volume 保存した音量
     */
    public static void saveVolume(SharedPreferences preferences, int volume) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VolumeDialogPreference.KEY_EMOPA_VOLUME, volume);
        editor.apply();
    }

    /**
     * 音量を変更する (保存のみ)
     *
     * @param volume 変更後の音量
     */
    @Override
    public void setVolume(int volume) {
        DebugLog.debugLog(TAG, "changeVolume(" + volume + ")");
        // Only persists the value. The stream itself changes only during a preview.
        saveVolume(preferences, volume);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void prepareChange(int masterVolume) {
        if (savedVolume < 0) {
            savedVolume = audioManager.getStreamVolume(streamType);
        }

        DebugLog.debugLog(TAG, "prepareChange(" + masterVolume + ") volume change " + savedVolume + " -> " + masterVolume);
        audioManager.setStreamVolume(streamType, masterVolume, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void endChange() {
        // 変更前の音量が保持されていれば元に戻す
        DebugLog.debugLog(TAG, "endChange() restore volume to " + savedVolume);
        if (savedVolume >= 0) {
            // Resets to -1 after restoring, so the next preview captures a fresh original.
            audioManager.setStreamVolume(streamType, savedVolume, 0);
            savedVolume = -1;
        }
    }

    @Override
    public int getVolume() {
        // The seek bar starts from the stored value, not the live stream volume.
        return readVolume(preferences, audioManager);
    }
}
