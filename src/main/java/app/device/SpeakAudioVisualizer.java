package app.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;

import app.util.DebugLog;

/**
 * Captures the spectrum of the character's voice for the live effects. Speech (TTS) and its
 * background music play on one audio session, getSessionId; start attaches a Visualizer to it
 * and sends each FFT capture to the handler as a CaptureData in msg.obj.
 */
public class SpeakAudioVisualizer {
    private static final String TAG = "SpeakAudioVisualizer";
    public static final int ID_SPEECH = 100;
    private static final int MSG_CAPTURE = 0;

    private static int sessionId = 0;
    private static int altSessionId = 0;

    private final Context context;
    private Visualizer visualizer;

    public SpeakAudioVisualizer(Context context) {
        this.context = context;
    }

    /** The audio session that speech and its music play on. */
    public static synchronized int getSessionId() {
        if (sessionId == 0) {
            sessionId = newSessionId();
        }
        return sessionId;
    }

    /** A second session, for speech that is not to be visualized. */
    public static synchronized int getAltSessionId() {
        if (altSessionId == 0) {
            altSessionId = newSessionId();
        }
        return altSessionId;
    }

    private static int newSessionId() {
        MediaPlayer player = new MediaPlayer();
        int id = player.getAudioSessionId();
        player.release();
        return id;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return VoiceUtility.hasRecordAudioPermission(context);
    }

    /**
     * Level in dB of the FFT bins from lowHz up to highHz (0 when no bin falls in the band).
     * expected[0] gets the count of bins that were summed.
     */
    public static float calculateDecibels(AudioVisualizer.CaptureData data, float lowHz, float highHz, float[] expected) {
        byte[] fft = data.getFft();
        int n = fft.length;
        double binHz = data.getSamplingRateMilliHz() / 1000.0 / n;
        double energy = 0;
        int count = 0;
        for (int k = 1; k < n / 2; k++) {
            double freq = k * binHz;
            if (freq < lowHz || freq >= highHz) {
                continue;
            }
            double re = fft[2 * k];
            double im = fft[2 * k + 1];
            energy += re * re + im * im;
            count++;
        }
        if (expected != null && expected.length > 0) {
            expected[0] = count;
        }
        if (count == 0 || energy == 0) {
            return 0f;
        }
        return (float) (10 * Math.log10(energy / count));
    }

    /** Starts capturing; the captures go to handler until stop. */
    public void start(final Handler handler) {
        if (!hasRecordAudioPermission(this.context)) {
            DebugLog.debugLog(TAG, "no RECORD_AUDIO permission");
            return;
        }
        try {
            this.visualizer = new Visualizer(getSessionId());
            this.visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            this.visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                    handler.obtainMessage(MSG_CAPTURE,
                            new AudioVisualizer.CaptureData(ID_SPEECH, fft.clone(), samplingRate)).sendToTarget();
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            this.visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            DebugLog.logError(TAG, "start: " + e);
            stop();
        }
    }

    public void stop() {
        if (this.visualizer != null) {
            this.visualizer.setEnabled(false);
            this.visualizer.release();
            this.visualizer = null;
        }
    }
}
