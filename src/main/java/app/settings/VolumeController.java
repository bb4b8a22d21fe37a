/*
 * Base volume control that reads and writes the target stream directly. Its preview hooks are
 * empty so that subclasses such as PreferenceVolumeController, which stores the level instead, can
 * fill them in.
 */
package app.settings;

import android.media.AudioManager;

/**
 * 音量設定
 * VolumeDialogPreference から利用する。
 */
public class VolumeController {

    protected AudioManager audioManager;
    protected int streamType;

    public VolumeController(AudioManager audioManager, int streamType) {
        this.audioManager = audioManager;
        this.streamType = streamType;
    }

    /**
     * 音量を変更する
     *
     * @param volume 変更後の音量
     */
    public void setVolume(int volume) {
        // A flags value of 0 means no system volume UI and no sound on the change.
        audioManager.setStreamVolume(streamType, volume, 0);
    }

    /**
     * 音量プレビュー前に利用する
     */
    public void prepareChange(int masterVolume) {
        // do nothing
    }

    /**
     * 音量プレビュー後に利用する
     */
    public void endChange() {
        // do nothing
    }

    public int getVolume() {
        // Reads the live stream level each time; nothing is cached.
        return audioManager.getStreamVolume(streamType);
    }
}
