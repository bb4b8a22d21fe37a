/*
 * Fades the alarm stream down to volume 1 one step at a time, and later back up to its earlier
 * level. fadeOut records that level once, then either drops straight to 0 when the system feature
 * checked in the constructor is present or starts a stepping timer. restore fades back up to the
 * recorded level and clears it, so the next fadeOut records afresh.
 */
package app.volume;

import app.util.DebugLog;

import android.content.Context;
import android.media.AudioManager;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmVolumeFader implements VolumeFader {

    private int savedVolume = 0;
    private Context context;
    private Timer fadeTimer;
    private static final Integer fadeDelay = 100;
    private static final Integer fadeInterval = 200;
    private boolean harmanSound = false;

    AlarmVolumeFader(Context context) {
        this.context = context;
        this.harmanSound = context.getPackageManager().hasSystemFeature("jp.co.welrirel.android.harmansound");
    }

    private int currentVolume() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    private void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
    }

    /**
     * Cancels any previous fade first, so only one timer drives the stream. After 100 ms the task
     * runs every 200 ms and moves one step per tick. A saved level of 5 fades 5→4→3→2→1 over about
     * a second, then the task stops itself.
     */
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
                    DebugLog.debugLog("VolumeAnimationAlarm", "FadeVolume timer UP:"+current+"->"+up+" Range 1-"+targetVolume);
                } else if (!fadeIn && 1 < current) {
                    int down = Math.max(current - 1, 1);
                    setVolume(down);
                    DebugLog.debugLog("VolumeAnimationAlarm", "FadeVolume timer DOWN:"+current+"->"+down+" Range 1-"+targetVolume);
                } else {
                    DebugLog.debugLog("VolumeAnimationAlarm", "FadeVolume timer cancel");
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
        // Only the first fadeOut after a restore records the level, so a second fadeOut does not
        // save the already lowered value; a stream already at 0 leaves nothing to fade.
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
}
