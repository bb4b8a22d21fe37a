/*
 * Adjusts volumes around a spoken response. The constructor picks a ducker and faders by device
 * capability level. startSpeech starts ducking and may mute or enable soft voice, and the fadeOut
 * methods lower single streams. finishSpeech restores the faders, turns soft voice off, queues an
 * unmute one second later and stops ducking, while endSpeech restores the ducker and queues the
 * ring fader's delayed restore.
 */
package app.volume;

import app.device.AudioUtility;
import app.device.VoiceUtility;
import app.device.VolumeSettingsKt;

import app.brain.SpeechSettingMonitor;

import app.speech2.SoftVoiceDetector;

import app.util.DebugLog;
import app.util.EventLogger;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeController {

    private Ducker ducker;
    private VolumeFader ringFader;
    private VolumeFader alarmFader;
    private VolumeFader streamFader;
    private Context context;
    private final Handler handler;
    private int holdCount = 0;
    private boolean muted = false;
    private int savedVolume = -1;
    /**
     * Posted by finishSpeech and removed by startSpeech, so a new utterance that mutes again is
     * not unmuted by the previous one's delayed callback.
     */
    private final Runnable restoreRunnable = () -> unmute();

    public VolumeController(Context context) {
        this.context = context;

        if (DeviceCapability.getCapabilityLevel(context) == 3) {
            this.ducker = new DownloadCallback(this.context);

            this.streamFader = new NoOpVolumeFader();
            this.ringFader = new RingVolumeFader(context);
            this.alarmFader = new AlarmVolumeFader(context);
        } else {
            this.ducker = new NoOpDucker();

            this.streamFader = new NoOpVolumeFader();
            this.ringFader = new RingVolumeFader(context);
            this.alarmFader = new AlarmVolumeFader(context);
        }

        this.handler = new Handler();
    }

    /**
     * The level is saved only on the first mute, so muting twice keeps the real level rather than
     * 0. Unmuting writes it back when one was saved and resets it to -1, so later unmutes change
     * only the flag.
     */
    private void setMuted(boolean muted) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        int stream = DeviceCapability.getCapabilityLevel(this.context);

        if (muted) {
            if (!this.muted) {
                this.savedVolume = audioManager.getStreamVolume(stream);
            }
            audioManager.setStreamVolume(stream, 0, 0);
        } else {
            if (this.savedVolume >= 0) {
                audioManager.setStreamVolume(stream, this.savedVolume, 0);
            }
            this.savedVolume = -1;
        }
        this.muted = muted;
    }

    private void unmute() {
        setMuted(false);
    }

    public int getVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int stream = DeviceCapability.getCapabilityLevel(context);

        return audioManager.getStreamVolume(stream);
    }

    public boolean isMuted() {
        return muted;
    }

    public void endSpeech() {
        this.ducker.restore();

        if (this.ringFader instanceof RingVolumeFader) {
            ((RingVolumeFader) this.ringFader).scheduleRestore();
        }
    }

    public void startSpeech(SoftVoiceDetector softVoiceDetector) {
        this.ducker.start();
        boolean mute = false;
        boolean isManner = AudioUtility.isSilentMode(context);
        // Mutes only in silent mode, when the setting does not allow talking there and no headset
        // is plugged in.
        if (isManner && !SpeechSettingMonitor.isTalkEvenInMannerMode(context) && !VoiceUtility.isHeadsetPlugged(context)) {
            this.handler.removeCallbacks(this.restoreRunnable);
            this.setMuted(true);
            mute = true;
        }

        // Soft voice is considered only when not muted and holdCount is 0. It is turned on only if
        // the detector is available, no headset is plugged in and the detector reports a soft
        // voice.
        boolean enableSV = SpeechSettingMonitor.isTalkEvenInSoftVoice(context) && !mute &&
                holdCount == 0;
        if (SoftVoiceDetector.isAvailable(context) && enableSV && !VoiceUtility.isHeadsetPlugged(context)
                && softVoiceDetector.isSoftVoice()) {
            DebugLog.debugLog("EmopaVolume", "isSoftVoice enabled.");
            EventLogger.logMessage("[Speak] SoftVoice enable.");
            VolumeSettingsKt.setSoftVoiceEnabled(true);
        }
    }

    public void fadeOutAlarm() {
        this.alarmFader.fadeOut();
    }

    public void fadeOutStream() {
        this.streamFader.fadeOut();
    }

    public void fadeOutRing() {
        this.ringFader.fadeOut();
    }

    public void finishSpeech() {
        this.streamFader.restore();
        this.ringFader.restore();
        this.alarmFader.restore();
        VolumeSettingsKt.setSoftVoiceEnabled(false);
        // The unmute waits one second; a startSpeech within that time cancels it.
        this.handler.postDelayed(this.restoreRunnable, 1000);
        this.ducker.stop();
    }
}
