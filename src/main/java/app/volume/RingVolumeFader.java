/*
 * Works like the alarm fader but on the ring stream, with a second record, originalVolume, taken
 * on the first fadeOut. scheduleRestore stops any fade and, after 5 s, sets the ring stream back
 * to that level. A fade-in that reaches its target first clears originalVolume and drops that
 * pending callback.
 */
package app.volume;

import app.util.DebugLog;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class RingVolumeFader implements VolumeFader {

    private int originalVolume = 0;
    private int savedVolume = 0;
    private Context context;
    private Timer fadeTimer;
    private Handler handler;
    private static final Integer fadeDelay = 100;
    private static final Integer fadeInterval = 200;
    private boolean harmanSound = false;

    /**
     * The Handler binds to the Looper of the constructing thread, so construction must happen on a
     * thread that has one; delayed restores run there.
     */
    RingVolumeFader(Context context) {
        this.context = context;
        this.harmanSound = context.getPackageManager().hasSystemFeature("jp.co.welrirel.android.harmansound");
        this.handler = new Handler();
    }

    private int currentVolume() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * Switches the audio mode to ringtone around the volume write and back to normal afterwards,
     * then clears originalVolume so a later scheduleRestore does nothing.
     */
    private void restoreOriginal() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        setVolume(this.originalVolume);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        this.originalVolume = 0;
    }

    private void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
    }

    private void scheduleFade(boolean fadeIn, int targetVolume) {
        if (this.fadeTimer != null) {
            this.fadeTimer.cancel();
        }
        this.fadeTimer = null;

        this.fadeTimer = new Timer();
        TimerTask timerT = new TimerTask() {
            public void run() {
                int current = currentVolume();
                if (fadeIn && current < targetVolume) {
                    int up = Math.min(current + 1, targetVolume);
                    setVolume(up);
                    DebugLog.debugLog("VolumeAnimationRing", "FadeVolume timer UP:"+current+"->"+up+" Range 1-"+targetVolume);
                } else if (!fadeIn && 1 < current) {
                    int down = Math.max(current - 1, 1);
                    setVolume(down);
                    DebugLog.debugLog("VolumeAnimationRing", "FadeVolume timer DOWN:"+current+"->"+down+" Range 1-"+targetVolume);
                } else {
                    // A completed fade-in means the ring level is already back, so the recorded
                    // original is dropped and the 5 s restore posted by scheduleRestore is
                    // removed.
                    if (fadeIn && current == targetVolume) {
                        DebugLog.debugLog("VolumeAnimationRing", "FadeVolume timer restore to original Volume:"+targetVolume);
                        originalVolume = 0;
                        handler.removeCallbacksAndMessages(null);
                    }
                    DebugLog.debugLog("VolumeAnimationRing", "FadeVolume timer cancel");
                    this.cancel();
                }
            }
        };
        this.fadeTimer.schedule(timerT, fadeDelay, fadeInterval);
    }

    @Override
    public void restore() {
        if (this.savedVolume > 0) {
            scheduleFade(true, this.savedVolume);
            this.savedVolume = 0;
        }
    }

    @Override
    public void fadeOut() {
        if (this.originalVolume == 0) {
            this.originalVolume = this.currentVolume();
        }
        if (this.savedVolume == 0) {
            this.savedVolume = this.currentVolume();
        }

        if (this.savedVolume > 0) {
            if (harmanSound) {
                setVolume(0);
            } else {
                scheduleFade(false, this.savedVolume);
            }
        }
    }

    /**
     * Does nothing unless fadeOut recorded an original level. Earlier posted restores are removed
     * so only one is pending, and the fade timer is cancelled before the delayed restore is
     * posted.
     */
    public void scheduleRestore() {
        if (this.originalVolume == 0) {
            return;
        }
        if (this.fadeTimer != null) {
            this.fadeTimer.cancel();
            this.fadeTimer = null;
        }
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(() -> restoreOriginal(), 5000);
    }
}
