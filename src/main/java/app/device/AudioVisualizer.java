package app.device;

/**
 * What the speech visualizer captures.
 */
public abstract class AudioVisualizer {

    /**
     * One FFT capture of an audio session, in android.media.audiofx.Visualizer's layout: bytes 0
     * and 1 the real parts at 0 Hz and at half the rate, then a real and imaginary byte for each
     * bin between. id tells the sessions apart (SpeakAudioVisualizer.ID_SPEECH for speech).
     */
    public static class CaptureData {
        private final int id;
        private final byte[] fft;
        private final int samplingRateMilliHz;

        public CaptureData(int id, byte[] fft, int samplingRateMilliHz) {
            this.id = id;
            this.fft = fft;
            this.samplingRateMilliHz = samplingRateMilliHz;
        }

        public int getId() {
            return this.id;
        }

        public byte[] getFft() {
            return this.fft;
        }

        public int getSamplingRateMilliHz() {
            return this.samplingRateMilliHz;
        }
    }
}
