/*
 * Wraps one media player for a single path, with an optional start delay. prepare sets the volume
 * and loads the file, and records success in started. play runs only after a successful prepare
 * and while the player is not already playing. stop fades out or halts the player and clears
 * started, so the track must be prepared again before it can replay. Every player is attached to
 * the visualizer's audio session.
 */
package app.bgm;

import app.device.SpeakAudioVisualizer;
import app.device.VolumeSettingsKt;
import app.speech2.MediaPlayerWrapper;

import android.content.Context;

/**
 * BGM track.
 */
public class BgmTrack {
    private MediaPlayerWrapper player;
    private String path;
    private int delay;
    private boolean started;
    private boolean fadeOut;

    public BgmTrack(Context context, String path) {
        this.started = false;
        this.fadeOut = false;
        this.player = new MediaPlayerWrapper(context);
        this.path = path;
        this.delay = 0;
        this.player.setAudioSessionId(SpeakAudioVisualizer.getSessionId());
    }

    public BgmTrack(Context context, String path, int delay) {
        this.started = false;
        this.fadeOut = false;
        this.player = new MediaPlayerWrapper(context);
        this.path = path;
        this.delay = delay;
        this.player.setAudioSessionId(SpeakAudioVisualizer.getSessionId());
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    public void prepare(Context context) {
        // Skipped once preparation has succeeded, so repeated prepare calls don't reload the file.
        if (!this.started) {
            float f;
            if (this.fadeOut) {
                this.player.setStreamType(0);
                this.player.setVolume(0.3f, 0.3f);
            } else {
                // The stored level is a percentage: a level of 80 gives a volume of 0.8f.
                f = ((float) VolumeSettingsKt.getVolumeLevel(context)) / 100.0f;
                this.player.setVolume(f, f);
            }
            this.started = this.player.prepare(this.path);
        }
    }

    public void setFadeOut(boolean enabled) {
        this.fadeOut = enabled;
    }

    public void play() {
        if (this.started && !this.player.isPlaying()) {
            if (this.delay > 0) {
                this.player.startDelayed(this.delay);
            } else {
                this.player.startPlayback();
            }
        }
    }

    public void stop(boolean fadeOut, MediaPlayerWrapper.PlaybackCallback callback) {
        if (callback != null) {
            this.player.setCallback(callback);
        }
        if (fadeOut) {
            this.player.fadeOut(1);
        } else if (this.fadeOut && callback == null) {
            this.player.stop();
        } else {
            this.player.fadeOut(2);
        }
        this.started = false;
    }
}
