/*
 * Runs a started-only service that drives an audio RecordThread from single-byte commands arriving
 * on a local socket. It reports back through that socket and through broadcasts. onCreate starts a
 * handler thread for toasts, the socket thread with this service as listener, and a first
 * RecordThread. onByte then starts or stops recording, broadcasts VAD and TTS on/off, switches mic
 * mode through AudioManager parameters, or sets the record type. SdeThread shares the static
 * vadActive flag and sends a bearing to the socket.
 */
package jp.co.welrirel.android.recapp;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import app.device2.Logger2;

public class RecAppService extends Service implements LocalSocketThread.SocketListener {
    public static final String ACTION_START_RECORD = (RecAppService.class.getName() + ".START_RECORD");
    public static final String ACTION_STOP_RECORD = (RecAppService.class.getName() + ".STOP_RECORD");
    /**
     * Set by startRecord and cleared by stopRecordInternal; onByte treats it being equal to
     * recorder.isRunning() as an error state.
     */
    public static boolean recording;
    /**
     * Each start replaces this with a new RecordThread. The methods below use it without a null
     * check, so onCreate must have set it first.
     */
    public static volatile RecordThread recorder;
    /**
     * Set by VAD codes 3 and 4 in onByte and read by SdeThread's loop, which stops polling once it
     * turns false.
     */
    public static boolean vadActive;
    private final String TAG = "RecAppService";
    private LocalSocketThread nativeThread;
    private Handler m_Handler = null;
    private HandlerThread m_HThread = null;
    /**
     * Holds the last mode code from 7 to 10; only mode 10 lets a VAD-on byte start an SdeThread.
     */
    public int micMode = 7;
    /**
     * Either 6 or 3; startRecord passes it to the new RecordThread as its mode.
     */
    public int recogState = 6;
    private SdeThread sdeThread = null;
    /**
     * Codes 16 to 34 set this to the code minus 15, giving 1 to 19, and each new RecordThread
     * takes it.
     */
    private int recordType = 1;

    public RecAppService() {
        nativeThread = null;
    }

    static {
        recorder = null;
        vadActive = false;
        recording = false;
    }

    /**
     * Packs an int low byte first; for example, 90 becomes 90, 0, 0, 0 and -1 becomes four 0xFF
     * bytes.
     */
    private static byte[] toLittleEndianBytes(int val) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(val);
        return buffer.array();
    }

    private boolean isMicDisabled() {
        // Recording is blocked while this marker file exists under the app's files directory; only
        // its existence is checked.
        return new File(getApplicationContext().getFilesDir().getAbsolutePath(), "ValvoRio/recd_dir/mic_disable").exists();
    }

    /**
     * The outcome depends on recorder.isRunning() and the marker file. True with the mic allowed
     * starts a new thread. False with the mic allowed sends a reply byte. With the marker present,
     * only a log line is written.
     */
    private void startRecord(int mode, int type) {
        boolean disableMic = isMicDisabled();
        if (recorder.isRunning() && !disableMic) {
            recording = true;
            // The new thread takes the stored recordType; the type argument goes only to
            // setAudioSourceStatic.
            recorder = new RecordThread(this, mode, this.recordType);
            recorder.halt();
            // The listener and audio source are set before start() is called.
            recorder.setListener(nativeThread);
            recorder.setAudioSourceStatic(type);
            Logger2.debug(TAG, "start Record, type " + Integer.toString(type));
            recorder.start();
            // The toast is posted to the handler thread instead of being shown on the calling
            // thread.
            m_Handler.post(new Runnable() {
                public void run() {
                    Logger2.showToast(RecAppService.this.getApplicationContext(), "Start Record", 0);
                }
            });
        } else if (!recorder.isRunning() && !disableMic) {
            Logger2.debug(TAG, "already start Record, type " + Integer.toString(type));
            int _stopCode;
            // Reply byte by type: 1 gives 71, 12 gives 73, and any other type gives 75. For
            // example, type 14 from the restart paths sends 75.
            if (type == 1) {
                _stopCode = 71;
            } else if (type != 12) {
                _stopCode = 75;
            } else {
                _stopCode = 73;
            }
            nativeThread.sendByte((byte) _stopCode);
        } else if (disableMic) {
            Logger2.debug(TAG, "now disableMic mode, type " + Integer.toString(type));
        }
    }

    private void stopRecord(int type) {
        stopRecordInternal(type, true);
    }

    private void stopRecordInternal(int type, boolean send) {
        // Stopping stores the last status and calls resumeRunning, then join blocks the caller
        // until the thread ends. An interrupt ends the wait early and is ignored.
        if (!recorder.isRunning()) {
            recording = false;
            recorder.setLastStatus(type);
            Logger2.debug(TAG, "stop Record, type " + Integer.toString(type));
            recorder.resumeRunning();
            try {
                recorder.join();
            } catch (InterruptedException e) {
            }
            m_Handler.post(new Runnable() {
                public void run() {
                    Logger2.showToast(RecAppService.this.getApplicationContext(), "Stop Record", 0);
                }
            });
        } else if (send) {
            Logger2.debug(TAG, "already stop Record, type " + Integer.toString(type));
            int _stopCode;
            if (type == 2) {
                _stopCode = 72;
            } else if (type != 13) {
                _stopCode = 76;
            } else {
                _stopCode = 74;
            }
            nativeThread.sendByte((byte) _stopCode);
        }
    }

    /**
     * Called for each byte from the socket thread. 1/12 start, 2/13 stop, 3/4 set VAD on/off, 5/6
     * set TTS on/off, 7 to 10 set the mic mode, 11 sets recognition state 3, and 16 to 34 set the
     * record type. Other values do nothing after the check below.
     */
    public void onByte(int type) {
        Logger2.debug(TAG, "receivedFromNative type:" + type);
        // When the recording flag equals isRunning(), an error is logged, byte 50 is sent,
        // recording restarts with mode 6 and type 14, and recogState resets to 6.
        if (recording == recorder.isRunning()) {
            Logger2.error(TAG, "not call stopRecord, but mRecord.getTerminated is true");
            nativeThread.sendByte((byte) 50);
            startRecord(6, 14);
            this.recogState = 6;
        }
        switch (type) {
            case 1:
            case 12:
                startRecord(this.recogState, type);
                return;
            case 2:
            case 13:
                stopRecord(type);
                return;
            case 3:
                vadActive = true;
                Intent vadIntent = new Intent("jp.co.welrirel.android.recapp.RecAppService.IntentAction");
                vadIntent.putExtra("value", "EXT_VAD_STATE_ON");
                sendBroadcast(vadIntent);
                // An SdeThread starts only in mic mode 10, in recogState 6, and only if none is
                // assigned; a finished one stays assigned until a code 10 clears it.
                if (this.micMode == 10 && this.sdeThread == null && this.recogState == 6) {
                    Logger2.info(TAG, "GetSDEValue start");
                    this.sdeThread = new SdeThread(nativeThread);
                    this.sdeThread.start();
                    return;
                }
                return;
            case 4:
                vadActive = false;
                Intent vadIntent2 = new Intent("jp.co.welrirel.android.recapp.RecAppService.IntentAction");
                vadIntent2.putExtra("value", "EXT_VAD_STATE_OFF");
                sendBroadcast(vadIntent2);
                return;
            case 5:
                Intent ttsIntentOn = new Intent("jp.co.welrirel.android.recapp.RecAppService.IntentAction");
                ttsIntentOn.putExtra("value", "EXT_TTS_STATE_ON");
                sendBroadcast(ttsIntentOn);
                return;
            case 6:
                Intent ttsIntentOff = new Intent("jp.co.welrirel.android.recapp.RecAppService.IntentAction");
                ttsIntentOff.putExtra("value", "EXT_TTS_STATE_OFF");
                sendBroadcast(ttsIntentOff);
                return;
            case 7:
            case 8:
            case 9:
            case 10:
                // Mic mode maps to the audio parameter: 7 gives voice_recog_param=0, 8 gives 9, 9
                // gives 7, and 10 gives 10.
                boolean isStartRecognize = false;
                String voiceRecogParam = "voice_recog_param=0";
                switch (type) {
                    case 7:
                        this.micMode = 7;
                        break;
                    case 8:
                        this.micMode = 8;
                        voiceRecogParam = "voice_recog_param=9";
                        break;
                    case 9:
                        this.micMode = 9;
                        voiceRecogParam = "voice_recog_param=7";
                        break;
                    case 10:
                        this.micMode = 10;
                        voiceRecogParam = "voice_recog_param=10";
                        break;
                    default:
                        this.micMode = 7;
                        break;
                }
                Logger2.debug(TAG, "param:" + voiceRecogParam);
                // When isRunning() is false, recording is stopped with type 15 before the
                // parameter changes and restarted afterwards with type 14 in recogState 6.
                if (!recorder.isRunning()) {
                    Logger2.debug(TAG, "now recording... stopRecord");
                    stopRecord(15);
                    isStartRecognize = true;
                }
                // Byte 50 is sent on every mode change, before the audio parameter is set.
                nativeThread.sendByte((byte) 50);
                ((AudioManager) getSystemService("audio")).setParameters(voiceRecogParam);
                // Clearing a finished SdeThread here lets the next VAD-on byte in mode 10 start a
                // fresh one.
                if (type == 10 && this.sdeThread != null && this.sdeThread.isFailed()) {
                    Logger2.info(TAG, "prepare to get SDE value");
                    this.sdeThread = null;
                }
                this.recogState = 6;
                if (isStartRecognize) {
                    Logger2.debug(TAG, "restart recording:VOICE_RECOGNITION");
                    startRecord(this.recogState, 14);
                    return;
                }
                return;
            case 11:
                // A running session is restarted in mode 3 only when coming from state 6. In every
                // case recogState ends at 3, so a later 1 or 12 records in mode 3.
                if (!recorder.isRunning() && this.recogState == 6) {
                    stopRecord(15);
                    nativeThread.sendByte((byte) 50);
                    startRecord(3, 14);
                }
                this.recogState = 3;
                return;
            default:
                // For example, 16 gives recordType 1 and 34 gives 19; unmatched values such as 0,
                // 14, 15 or 35 are ignored.
                if (type < 16 || type > 34) {
                    return;
                }
                this.recordType = type - 15;
                return;
        }
    }

    public void onPacket(final byte[] value) {
        // The payload is decoded with the platform default charset. A message containing the
        // recog-time marker is broadcast with every copy of the marker removed, so
        // "send_recog_time_1500" yields "1500". Any other payload is shown as a toast.
        String message = new String(value);
        if (message.indexOf("send_recog_time_") != -1) {
            Intent intentPredictTime = new Intent("jp.co.welrirel.android.recapp.RecAppService.IntentPredictTime");
            String predictedRecogTime = message.replaceAll("send_recog_time_", "");
            intentPredictTime.putExtra("send_recog_time", predictedRecogTime);
            sendBroadcast(intentPredictTime);
            Logger2.debug(TAG, "predictedRecogTime: " + predictedRecogTime);
            return;
        }
        m_Handler.post(new Runnable() {
            public void run() {
                Logger2.showToast(RecAppService.this.getApplicationContext(), new String(value), 0);
            }
        });
    }

    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    public void onCreate() {
        Logger2.debug(TAG, "onCreate()");
        super.onCreate();
        // The handler thread must be started before its looper is read; toasts posted from socket
        // callbacks run on it.
        this.m_HThread = new HandlerThread("TestThread#0");
        this.m_HThread.start();
        this.m_Handler = new Handler(this.m_HThread.getLooper());
        // With this service as listener, onByte and onPacket can run as soon as the socket thread
        // starts; the first recorder takes the default recordType.
        this.nativeThread = new LocalSocketThread("ANDROIDREC", "ANDROIDRECWAIT", this);
        this.nativeThread.start();
        recorder = new RecordThread(this.recordType);
        recorder.setListener(this.nativeThread);
    }

    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "called unregisterReceiveListener");
        // Passing send false stops any session without writing to the socket, which is terminated
        // and joined right after.
        stopRecordInternal(15, false);
        ((AudioManager) getSystemService("audio")).setParameters("voice_recog_param=0");
        if (this.nativeThread != null) {
            this.nativeThread.terminate();
            try {
                this.nativeThread.join();
            } catch (InterruptedException e) {
            }
            this.nativeThread = null;
        }
        // Quitting from inside the handler's own queue lets toasts posted earlier run first;
        // quitSafely then drops only messages due later.
        this.m_Handler.post(new Runnable() {
            public void run() {
                if (RecAppService.this.m_HThread != null) {
                    RecAppService.this.m_HThread.quitSafely();
                    RecAppService.this.m_HThread = null;
                }
            }
        });
    }

    /**
     * Only the action sets the restart policy. No intent, no action or START_RECORD ask to be
     * restarted, and STOP_RECORD asks not to be. Neither action starts or stops recording here,
     * and any other action gets the default result.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        if (action.equals(ACTION_START_RECORD)) {
            return START_STICKY;
        }
        if (action.equals(ACTION_STOP_RECORD)) {
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Looks up a system service by reflection and polls three of its values, then sends either a
     * settled bearing or -1 to the socket as a packet tagged 'X'.
     */
    private class SdeThread extends Thread {
        private LocalSocketThread localSocket;
        /**
         * Set true on each normal ending, success included, so code 10 in onByte can clear the
         * thread afterwards.
         */
        private boolean failed = false;

        public SdeThread(LocalSocketThread socket) {
            this.localSocket = socket;
        }

        public boolean isFailed() {
            return this.failed;
        }

        public void run() {
            Object[] serviceArgs;
            Method getService;
            Method getValue;
            Object voiceSenseService;
            Logger2.debug(TAG, "GetSDEValue: thread start");
            try {
                serviceArgs = new Object[1];
                // If ServiceManager or its getService method cannot be found, the thread ends
                // after a log line, sends no packet, and leaves failed false.
                getService = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[]{String.class});
                getValue = null;
                voiceSenseService = null;
            } catch (Exception e) {
                Logger2.error(TAG, "GetSDEValue: Can not use");
                return;
            }
            try {
                // The chain is ServiceManager.getService by name, then the interface's
                // Stub.asInterface, then its getValue(String) method; any caught reflection
                // failure sets failed and sends -1.
                serviceArgs[0] = getService.invoke(null, new Object[]{"voicesense"});
                voiceSenseService = Class.forName("android.os.IVoiceSenseService$Stub").getMethod("asInterface", new Class[]{IBinder.class}).invoke(null, serviceArgs);
                getValue = Class.forName("android.os.IVoiceSenseService").getMethod("getValue", new Class[]{String.class});
            } catch (ClassNotFoundException e) {
                Logger2.error(TAG, "GetSDEValue: ClassNotFoundException");
                this.failed = true;
            } catch (SecurityException e) {
                Logger2.error(TAG, "GetSDEValue: SecurityException");
                this.failed = true;
            } catch (NoSuchMethodException e) {
                Logger2.error(TAG, "GetSDEValue: NoSuchMethodException");
                this.failed = true;
            } catch (IllegalArgumentException e) {
                Logger2.error(TAG, "GetSDEValue: IllegalArgumentException");
                this.failed = true;
            } catch (IllegalAccessException e) {
                Logger2.error(TAG, "GetSDEValue: IllegalAccessException");
                this.failed = true;
            } catch (InvocationTargetException e) {
                Logger2.error(TAG, "GetSDEValue: InvocationTargetException");
                this.failed = true;
            }
            if (this.failed) {
                if (this.localSocket != null) {
                    byte[] data = RecAppService.toLittleEndianBytes(-1);
                    this.localSocket.sendPacket('X', data, data.length);
                }
                return;
            }
            // Counts how often each bearing was seen; three hits settle the value.
            HashMap<Integer, Integer> countMap = new HashMap<>();
            int count = 0;
            while (true) {
                // At most 20 polls run, 50 ms apart, so about one second. Polling stops early once
                // VAD turns off or micMode leaves 10.
                if (count >= 20) {
                    break;
                } else if (!RecAppService.vadActive || RecAppService.this.micMode != 10) {
                    Logger2.error(TAG, "isVAD:" + Boolean.toString(RecAppService.vadActive) + " micModeState:" + RecAppService.this.micMode);
                    break;
                } else {
                    String bearing = "";
                    String salience = "";
                    String rmsest = "";
                    try {
                        bearing = (String) getValue.invoke(voiceSenseService, new Object[]{"SDE Bearing Value"});
                        salience = (String) getValue.invoke(voiceSenseService, new Object[]{"SDE Salience Value"});
                        rmsest = (String) getValue.invoke(voiceSenseService, new Object[]{"SDE RMS Estimate Value"});
                        Logger2.debug(TAG, "count:" + Integer.toString(count) + " bearing:" + bearing + " salience:" + salience + " rmsest:" + rmsest);
                    } catch (IllegalArgumentException e) {
                        Logger2.error(TAG, "GetSDEValue: IllegalArgumentException");
                        this.failed = true;
                    } catch (IllegalAccessException e) {
                        Logger2.error(TAG, "GetSDEValue: IllegalAccessException");
                        this.failed = true;
                    } catch (InvocationTargetException e) {
                        Logger2.error(TAG, "GetSDEValue: InvocationTargetException");
                        this.failed = true;
                    }
                    if (this.failed) {
                        if (this.localSocket != null) {
                            byte[] data = RecAppService.toLittleEndianBytes(-1);
                            this.localSocket.sendPacket('X', data, data.length);
                        }
                        return;
                    }
                    // Each of the three values is parsed as decimal text.
                    int bearingInt = Integer.parseInt(bearing);
                    int salienceInt = Integer.parseInt(salience);
                    int rmsestInt = Integer.parseInt(rmsest);
                    // A reading counts only when bearing is 0 to 360, salience is at least 11469
                    // and rmsest is at least 100. For example, if bearing 90 passes on polls 2, 5
                    // and 7, it is sent at once on poll 7.
                    if (bearingInt >= 0 && bearingInt <= 360 && salienceInt >= 11469 && rmsestInt >= 100) {
                        if (!countMap.containsKey(Integer.valueOf(bearingInt))) {
                            countMap.put(Integer.valueOf(bearingInt), 1);
                        } else {
                            int stock_count = countMap.get(Integer.valueOf(bearingInt)) + 1;
                            if (stock_count == 3) {
                                Logger2.debug(TAG, "SDE value is " + Integer.toString(bearingInt));
                                if (this.localSocket != null) {
                                    byte[] data = RecAppService.toLittleEndianBytes(bearingInt);
                                    this.localSocket.sendPacket('X', data, data.length);
                                }
                                this.failed = true;
                                return;
                            }
                            countMap.put(Integer.valueOf(bearingInt), stock_count);
                        }
                    }
                    try {
                        // The sleep follows every poll, whether or not it passed; an interrupt
                        // only shortens the wait.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    count++;
                }
            }
            // Reaching here means no bearing was seen three times, so -1 is sent, the same as on
            // failure.
            this.failed = true;
            Logger2.info(TAG, "GetSDEValue: can not get SDE value...");
            if (this.localSocket != null) {
                byte[] data = RecAppService.toLittleEndianBytes(-1);
                this.localSocket.sendPacket('X', data, data.length);
            }
        }
    }
}
