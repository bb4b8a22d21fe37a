/*
 * Captures 16 kHz 16-bit PCM from AudioRecord on its own thread and hands each read buffer, with
 * the mode, to an AudioDataListener, after dropping the first 150 ms. Mode 2 records two channels
 * and any other mode records one, and the audio source follows the mode unless the constructor is
 * given source 3. Status bytes go to the same listener when recording starts, when it fails to
 * start and when it stops. They are chosen from two static values, set through
 * setAudioSourceStatic and setLastStatus, that every instance shares, as it shares the Context
 * used at stop.
 */
package jp.co.welrirel.android.recapp;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.util.EventListener;

import app.device2.Logger2;

public class RecordThread extends Thread {

    public interface AudioDataListener extends EventListener {
        void onAudioData(byte[] buffer, int length, int mode);

        void onStatus(byte status);
    }

    private final String tag = "RecordThread";
    /**
     * The read loop in run() continues while this is false and ends once it becomes true, through
     * resumeRunning() or a read error; halt() sets it to false.
     */
    private volatile boolean running = true;
    private AudioDataListener listener = null;
    private boolean error = false;
    private int mAudioSource = 6;
    private int mMode;
    /**
     * Bytes still to drop from the start of the recording; run() sets it before recording begins.
     */
    private int mSkipBytes = 0;
    private static int mAudioSourceStatic;
    private static int mLastStatus;
    private static Context mContext;

    public RecordThread(int mode) {
        this.mMode = mode;
        if(this.mMode != 2) {
            this.mAudioSource = 6;
        } else {
            this.mAudioSource = 5;
        }
    }

    public RecordThread(Context context, int source, int mode) {
        mAudioSource = 6;
        mSkipBytes = 0;
        this.mMode = mode;
        // Source 3 forces mode 1, so that source is always recorded with one channel.
        if(source == 3) {
            this.mMode = 1;
            this.mAudioSource = source;
        } else if (this.mMode != 2) {
            this.mAudioSource = 6;
        } else {
            this.mAudioSource = 5;
        }
        // Stored in a static, so the newest instance's Context is the one every instance uses when
        // recording stops.
        mContext = context;
    }

    public void setListener(AudioDataListener callback) {
        this.listener = callback;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * An instance method writing a static: the value is read by whichever instance next finishes
     * run().
     */
    public void setLastStatus(int status) {
        mLastStatus = status;
    }

    public void setAudioSourceStatic(int source) {
        mAudioSourceStatic = source;
    }

    public void halt() {
        this.running = false;
    }

    public void resumeRunning() {
        this.running = true;
    }

    @Override
    public void run() {
        AudioRecord record;
        AudioManager am;
        int bufSize;
        if(this.mMode != 2) {
            bufSize = AudioRecord.getMinBufferSize(16000, 16, 2);
            record = new AudioRecord(this.mAudioSource, 16000, 16, 2, bufSize * 4);
        } else {
            bufSize = AudioRecord.getMinBufferSize(16000, 12, 2);
            record = new AudioRecord(this.mAudioSource, 16000, 12, 2, bufSize * 4);
        }
        byte[]buf = new byte[bufSize];

        try {
            int status;
            switch(mAudioSourceStatic) {
            case 1:
                status = 65;
                break;
            case 12:
                status = 67;
                break;
            default:
                status = 69;
                break;
            }
            // Drop the first 150 ms of 16-bit 16 kHz audio per channel
            mSkipBytes = this.mMode * 32000 / 100 * 15;
            record.startRecording();
            Logger2.debug("RecordThread", "startRecording:" + mAudioSourceStatic);
            // The listener must be set before start(), because it is called here without a null
            // check.
            this.listener.onStatus((byte)status);
        } catch (IllegalStateException e) {
            Logger2.error("RecordThread", "IllegalStateException:mAudioSource is " + mAudioSource);
            record.release();
            // On a start failure, 70 is reported and running is set to true, and run() returns
            // without entering the loop.
            this.listener.onStatus((byte)70);
            this.error = true;
            this.running = true;
            return;
        }
        while (!this.running) {
            int ret = record.read(buf, 0, bufSize);
            // A read of 0 bytes is ignored; -3 is AudioRecord's invalid-operation error and ends
            // the loop.
            if (ret != 0) {
                if (ret == -3) {
                    Logger2.warn("RecordThread", "AudioRecord read error : " + ret);
                    this.running = true;
                } else if (this.listener != null) {
                    // Example with 4800 bytes to skip and 3200-byte reads: the first read only
                    // lowers the count to 1600; the second moves bytes 1600 to 3199 to the front
                    // and delivers 1600 bytes.
                    if (this.mSkipBytes > 0) {
                        if (this.mSkipBytes >= ret) {
                            this.mSkipBytes -= ret;
                        } else {
                            int offs = this.mSkipBytes;
                            while (offs < ret) {
                                buf[offs - this.mSkipBytes] = buf[offs];
                                offs++;
                            }
                            ret -= this.mSkipBytes;
                            this.mSkipBytes = 0;
                            // The listener receives the same buf every time, so it must use the
                            // data before returning, ahead of the next read overwriting it.
                            this.listener.onAudioData(buf, ret, this.mMode);
                        }
                    } else {
                        this.listener.onAudioData(buf, ret, this.mMode);
                    }
                }
            }
        }
        record.stop();
        Logger2.debug("RecordThread", "stopRecording:" + mLastStatus);
        int status2;
        switch (mLastStatus) {
            case 2:
                status2 = 66;
                break;
            case 13:
                status2 = 68;
                break;
            default:
                status2 = 70;
                break;
         }

        Context context = mContext;
        // The parameter reset runs only when a Context is stored and the stop status is 66 or 68;
        // otherwise only an error is logged.
        if(context != null && status2 != 70) {
            am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("voice_recog_param=0");
            Logger2.debug("RecordThread", "MIC_OFF:voice_recog_param=0");
        }else{
            Logger2.error("RecordThread", "context is null, can not setParameter");
        }
        this.listener.onStatus((byte)status2);
        record.release();
    }
}
