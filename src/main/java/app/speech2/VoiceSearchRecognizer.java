/*
 * Runs one speech-recognition session at a time and turns it into a search query for a listener.
 * All recognizer setup and teardown goes through a handler on the main looper using four message
 * codes. START builds and starts a fresh recognizer, STOP and TIMEOUT tear it down, and FIX
 * settles a query, records it and reports it. Recognizer callbacks only schedule or cancel these
 * messages. Because releaseRecognizer clears both pending FIX and TIMEOUT, whichever of the two
 * fires first ends the session. The SoundEffectController is driven alongside the recognizer and
 * is stopped on every release.
 */
package app.speech2;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import app.db.MyElementRepository;
import app.effect.SoundEffectController;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.UnlockActivity;
import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import valvorio.ValvoRioManager;

/**
 * SearchRecognizer
 */
public class VoiceSearchRecognizer implements RecognitionListener {

    public interface SearchResultListener {
        public void onSearchResult(String query);
    }

    private final Context context;
    private final Handler handler;

    private SpeechRecognizer recognizer;
    /**
     * True from START until releaseRecognizer. onResults ignores results once it is false.
     */
    private boolean listening;

    private SearchResultListener listener;

    /**
     * The latest distinct top partial result. TIMEOUT reports it when no FIX has settled a query,
     * and it is null if no partial result arrived.
     */
    private String lastCandidate;

    protected final SoundEffectController voiceMonitor;

    private static final String TAG = "SearchRecognizer";

    private static final int START = 0;
    private static final int STOP = 1;
    private static final int TIMEOUT = 2;
    private static final int FIX = 3;

    /**
     * Restores the volume only if the music stream is still muted, so a volume the user set during
     * the delay is kept.
     */
    private static void restoreVolume(final AudioManager audio, final int volume) {
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Constructor
     * @param context
     * @param listener
     */
    public VoiceSearchRecognizer(final Context context, final SearchResultListener listener) {
        this.context = context;
        this.listener = listener;
        this.voiceMonitor = new SoundEffectController(context);

        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                DebugLog.debugLog(TAG, "handleMessage " + msg.what);

                switch(msg.what) {
                    case START:
                        // Releasing first makes START safe to repeat: any earlier recognizer is
                        // destroyed and its pending FIX and TIMEOUT are cleared before the new
                        // session begins.
                        releaseRecognizer();

                        VoiceSearchRecognizer.this.recognizer = SpeechRecognizer.createSpeechRecognizer(VoiceSearchRecognizer.this.context);
                        VoiceSearchRecognizer.this.recognizer.setRecognitionListener(VoiceSearchRecognizer.this);
                        VoiceSearchRecognizer.this.listening = true;
                        VoiceSearchRecognizer.this.lastCandidate = null;

                        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, VoiceSearchRecognizer.this.context.getPackageName());
                        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        // Asks the recognizer to treat one second of silence as the end of input.
                        // Partial results are enabled so onPartialResults can track candidates.
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);

                        VoiceSearchRecognizer.this.recognizer.startListening(intent);
                        VoiceSearchRecognizer.this.voiceMonitor.setEnabled(true);

                        DebugLog.debugLog(TAG, "send delay TIMEOUT 10");
                        // If nothing settles a query within ten seconds, TIMEOUT ends the session
                        // and reports the last partial candidate.
                        sendEmptyMessageDelayed(TIMEOUT, 10 * 1000);
                        break;

                    case STOP:
                        releaseRecognizer();
                        break;

                    case TIMEOUT:
                        releaseRecognizer();

                        if (VoiceSearchRecognizer.this.listener != null) {
                            // May pass null when no partial result was seen.
                            VoiceSearchRecognizer.this.listener.onSearchResult(VoiceSearchRecognizer.this.lastCandidate);
                        }
                        break;

                    case FIX:
                        final String query = (String)msg.obj;
                        // A null query, from empty final results, is neither set as a parameter
                        // nor stored, but is still passed to the listener.
                        if (query != null) {
                            final ValvoRioManager pf = ValvoRioManager.getInstance();
                            pf.setParam("EMOSE", query);

                            // 現在時刻から3日後まで
                            MyElementData data = new MyElementData(query,
                                    "search",
                                    System.currentTimeMillis() + 259200000L);
                            MyElementRepository.insertElementIfAbsent(VoiceSearchRecognizer.this.context, data);
                        }

                        // Released after the query is stored and before the listener runs, so
                        // listening is already false when the listener is called.
                        releaseRecognizer();

                        if (VoiceSearchRecognizer.this.listener != null) {
                            VoiceSearchRecognizer.this.listener.onSearchResult(query);
                        }
                }
            }
        };
    }

    private void releaseRecognizer() {
        // Cleared first so a late onResults from this session is ignored.
        this.listening = false;

        DebugLog.debugLog(TAG, "remove FIX,TIMEOUT");
        this.voiceMonitor.stop();
        this.handler.removeMessages(FIX);
        this.handler.removeMessages(TIMEOUT);

        if (this.recognizer != null) {
            // On devices where DeviceCapability reports no support, the music stream is muted just
            // before the recognizer is stopped. restoreVolume puts it back two seconds later.
            if (!DeviceCapability.isSupported()) {
                final AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                this.handler.postDelayed(() -> restoreVolume(audio, currentVolume), 2000);
            }
            this.recognizer.stopListening();
            this.recognizer.destroy();
            this.recognizer = null;
        }
    }

    /**
     * 音声認識リスニング中か  確認する。
     * @return
     */
    public boolean isListening() {
        return this.listening;
    }

    /**
     * 音声認識を開始する
     */
    public void start() {
        DebugLog.debugLog(TAG, "start");
        DebugLog.debugLog(TAG, "remove STOP,TIMEOUT, send START");
        // Cancelling a queued STOP keeps a stop-then-start pair from tearing down the new session.
        // Clearing TIMEOUT stops an old deadline from ending it.
        this.handler.removeMessages(STOP);
        this.handler.removeMessages(TIMEOUT);
        this.handler.sendEmptyMessage(START);
    }

    /**
     * 音声認識を停止する。
     */
    public void stop() {
        DebugLog.debugLog(TAG, "stop");
        // The sound controller is stopped at once, ahead of the queued STOP that releases the
        // recognizer.
        this.voiceMonitor.stop();
        DebugLog.debugLog(TAG, "remove TIMEOUT, send STOP");
        this.handler.removeMessages(TIMEOUT);
        this.handler.sendEmptyMessage(STOP);
    }

    @Override
    public void onBeginningOfSpeech() {
        DebugLog.debugLog(TAG, "onBeginningOfSpeech()");
        this.voiceMonitor.playEndSound();
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        DebugLog.debugLog(TAG, "onBufferReceived(" + Arrays.toString(buffer) + ")");
    }

    @Override
    public void onEndOfSpeech() {
        DebugLog.debugLog(TAG, "onEndOfSpeech()");

        this.voiceMonitor.update();
        this.voiceMonitor.release();
    }

    @Override
    public void onError(int error) {
        DebugLog.debugLog(TAG, "onError " + error);

        DebugLog.debugLog(TAG, "remove TIMEOUT, send delay TIMEOUT 3");
        // After an error the session ends three seconds later through TIMEOUT and reports the last
        // candidate, unless a pending FIX fires first.
        this.handler.removeMessages(TIMEOUT);
        this.handler.sendEmptyMessageDelayed(TIMEOUT, 3*1000);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        DebugLog.debugLog(TAG, "onEvent(" + eventType + ", " + params + ")");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        final ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        DebugLog.debugLog(TAG, "onPartialResults(" + list + ")");

        if (list != null && !list.isEmpty()) {
            final String candidate = list.get(0);
            // 新しい候補が認識された場合は、確定を遅延させる
            if (candidate != null && !candidate.isEmpty() && !candidate.equals(this.lastCandidate)) {
                this.lastCandidate = candidate;
                DebugLog.debugLog(TAG, "update candidate to " + this.lastCandidate);
                DebugLog.debugLog(TAG, "remove FIX, send delay FIX 3");
                this.handler.removeMessages(FIX);
                this.handler.sendMessageDelayed(Message.obtain(this.handler, FIX, 0, 0, this.lastCandidate), 3 * 1000);

                this.voiceMonitor.playEndSound();
                return;
            }
        }

        // Reached when the partial result brings no new candidate.
        this.voiceMonitor.update();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        DebugLog.debugLog(TAG, "onReadyForSpeech(" + params + ")");

        this.voiceMonitor.playStartSound();
    }

    @Override
    public void onResults(Bundle results) {
        DebugLog.debugLog(TAG, "onResults(" + results + ")");
        DebugLog.debugLog(TAG, "remove TIMEOUT");
        this.handler.removeMessages(TIMEOUT);

        // TIMEOUT is cancelled even for late results that are then ignored.
        if (!this.listening) {
            return;
        }

        final ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top result is used; a missing or empty list yields null.
        String query = (list != null && !list.isEmpty()) ? list.get(0): null;

        final ValvoRioManager pf = ValvoRioManager.getInstance();
        pf.setParam("EMOSE", query);

        this.handler.removeMessages(FIX);
        // Any countdown FIX from partial results is replaced by an immediate FIX carrying the
        // final result.
        this.handler.sendMessage(Message.obtain(this.handler, FIX, 0, 0, query));
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // なにもしない。
    }

    public static void launchWebSearch(final Context context, final String query){
        // 認識した文字列でSearch
        final Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.putExtra(SearchManager.QUERY, query);

        final Intent in = new Intent(context, UnlockActivity.class);
        // NEW_TASK allows starting from a non-activity Context. The search intent is carried as
        // the "intent" extra rather than started here.
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtra("intent", search);
        context.startActivity(in);
    }
}
