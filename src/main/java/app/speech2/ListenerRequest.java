package app.speech2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import app.util.DebugLog;

/**
 * マイクの音量をサンプリングするクラス。SoftVoiceDetectorが周囲の静けさを測るのに使う。
 * The level is 20 * log10 of the root mean square of the 16-bit samples: 0 for silence.
 */
class ListenerRequest {

    private static final String TAG = "ListenerRequest";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final Context context;

    /**
     * @param mainHandler メインスレッドのHandler. Sampling blocks the calling thread, so nothing is
     *                    posted to it.
     */
    ListenerRequest(Context context, Handler mainHandler) {
        this.context = context;
    }

    /**
     * The device has a microphone and a recorder for 16-bit mono at 8 kHz.
     */
    static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING) > 0;
    }

    /**
     * Records for durationMs and returns the level of all that was read. When the microphone
     * cannot be opened or gives nothing, returns Float.MAX_VALUE, so a failed sampling never
     * counts as quiet.
     */
    float measureVolume(int durationMs) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0) {
            return Float.MAX_VALUE;
        }
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        } catch (IllegalArgumentException | SecurityException e) {
            DebugLog.logError(TAG, "AudioRecord: " + e);
            return Float.MAX_VALUE;
        }
        double sumSquares = 0;
        long count = 0;
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return Float.MAX_VALUE;
            }
            record.startRecording();
            short[] buffer = new short[bufferSize / 2];
            // The recorder gives SAMPLE_RATE samples a second, so reading this many takes durationMs.
            long wanted = (long) SAMPLE_RATE * durationMs / 1000;
            while (count < wanted) {
                int read = record.read(buffer, 0, (int) Math.min(buffer.length, wanted - count));
                if (read <= 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    sumSquares += (double) buffer[i] * buffer[i];
                }
                count += read;
            }
            record.stop();
        } finally {
            record.release();
        }
        if (count == 0) {
            return Float.MAX_VALUE;
        }
        double rms = Math.sqrt(sumSquares / count);
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }
}
