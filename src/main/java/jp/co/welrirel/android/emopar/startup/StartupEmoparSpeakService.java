/*
 * Bound service that speaks character lines. It plays an optional pre-sound through a MediaPlayer
 * and, when that ends, speaks text through TtsSpeaker while a BgmManager plays music and a
 * DisplayEffectController shows an effect. startSpeaking speaks a list of sentences one by one
 * through sentenceListener, which advances sentenceIndex and pauses 500 ms between sentences;
 * startSpeakingFile speaks one message through speechCompleteListener. Both start voice setup on a
 * background thread and wait up to 3 s for the engine before speaking. finishSpeaking stops music,
 * effect and engine and sets stopped, which the callbacks check before going on; shared state is
 * guarded by the service's monitor.
 */
package jp.co.welrirel.android.emopar.startup;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import app.bgm.BgmManager;
import app.character.ScenarioConfig;
import app.character.TtsSettings;
import app.device.AudioUtility;
import app.effect.DisplayEffectController;
import app.util.DebugLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * emotion-partnerメイン画面のしゃべらせる処理のサービス化クラス.
 */
public class StartupEmoparSpeakService extends Service {

    /** 音声再生に関するエンジン. */
    private TtsSpeaker speakEngine;
    /** 音声再生に関するコールバック. */
    private VoiceEngine.Listener speakCallback;
    /** MediaPlayerクラス. */
    private MediaPlayer mediaPlayer;
    /** 作成した音声ファイル. */
    private File tempSoundFile;
    /** サービスが既に終了されているかどうか. */
    private volatile boolean stopped = false;
    /** 順次読み上げモード. */
    ArrayList textList;

    /**
     * When true and no effect is active, each speak call shows the default effect.
     */
    private boolean useCache;
    /**
     * Created in onCreate and cleared in onDestroy; finishSpeaking stops its effect either with
     * stopEffect or immediately.
     */
    private DisplayEffectController audioFocus;
    /**
     * Replaced by a new BgmManager on each startSpeaking or startSpeakingFile call, and started
     * each time a sentence or message is spoken.
     */
    private BgmManager speakSession;

    /** 読み上げ完了コールバック. */
    private TtsSpeaker.SpeechCallback speechCompleteListener = new TtsSpeaker.SpeechCallback() {
        @Override
        public void onSpeechFinished() {

            // 再生終了通知
            if( speakCallback != null ) {
                // onDone runs on its own thread, so this callback goes on to finishSpeaking
                // without waiting for the listener.
                new Thread() {
                    @Override
                    public void run() {
                        speakCallback.onDone();
                    }
                }.start();
            }

            // true selects stopEffect rather than the immediate stop; the engine is shut down
            // afterwards.
            finishSpeaking(true);
            speakEngine.shutdown();
        }

        @Override
        public void onSpeechError() {
            finishSpeaking(false);
        }
    };

    /** 読上げ文章のカウンタ. */
    int sentenceIndex = 0;
    /**
     * Both stay at 100 until startSpeaking copies rate and pitch from the TtsSettings;
     * sentenceListener reuses them for every following sentence.
     */
    int speechRate = 100;
    int speechPitch = 100;

    /** 読み上げ完了コールバック(順次読み上げ用). */
    private TtsSpeaker.SpeechCallback sentenceListener = new TtsSpeaker.SpeechCallback() {
        @Override
        public void onSpeechFinished() {
            // 既に終了している場合は処理なし
            if( stopped ) {
                return ;
            }

            // 再生終了通知
            if( speakCallback != null ) {
                new Thread() {
                    @Override
                    public void run() {
                        speakCallback.onDone();
                    }
                }.start();
            }

            sentenceIndex++;

            // 次の読み上げがある場合
            if( textList.size() > sentenceIndex ) {

                try {
                    // 少し間をあける指定
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 既に終了している場合は処理なし
                synchronized (StartupEmoparSpeakService.this) {
                    if( stopped ) {
                        return ;
                    }
                    // 次の音声読み上げ
                    speakCurrentSentence(speechPitch, speechRate);
                }

            } else {    // 全て読み上げ完了の場合
                finishSpeaking(false);
            }
        }

        @Override
        public void onSpeechError() {
            finishSpeaking(false);
        }
    };

    /**
     * Local binder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * synchronized only covers starting the thread; setEngine runs afterwards, and waitForEngine
     * polls isReady until it finishes.
     */
    private synchronized void speakInThread(final String voiceName) {
        new Thread(){
            @Override
            public void run() {
                speakEngine.setEngine(voiceName);
            }
        }.start();
    }

    /**
     * Returns false once onDestroy has cleared the engine.
     */
    private synchronized boolean isEngineReady() {
        return speakEngine != null && speakEngine.isReady();
    }

    private void onFileCompleted(TtsSettings source, MediaPlayer mp) {
        // Runs when the pre-sound ends: the temporary copy of embedded sound data is deleted and
        // the player is reset for reuse. The first sentence is then spoken with the source's pitch
        // and rate, unless finishSpeaking ran in the meantime.
        if (tempSoundFile != null) {
            if (!tempSoundFile.delete()) {
                DebugLog.d("StartupEmoparSpeakService", "fail to remove pre sound file.");
            }
            tempSoundFile = null;
        }
        mediaPlayer.reset();
        if (!stopped) {
            speakCurrentSentence(source.getPitch(), source.getRate());
        }
    }

    /**
     * Same steps as onFileCompleted, but it speaks the single message given to startSpeakingFile.
     */
    private void onTextFileCompleted(TtsSettings source, String message, MediaPlayer mp) {
        if (tempSoundFile != null) {
            if (!tempSoundFile.delete()) {
                DebugLog.d("StartupEmoparSpeakService", "fail to remove pre sound file.");
            }
            tempSoundFile = null;
        }

        mediaPlayer.reset();
        if (!stopped) {
            speakText(source.getPitch(), source.getRate(), message);
        }
    }

    /**
     * 音声発声処理を実行する.
     *
     * @param text パラメタの設定を適用した後の読み上げ文章
     */
    private synchronized void speakText(int pitch, int rate, final String text) {
        // Returns silently if the engine is not ready within 3 s; finishSpeaking is not called in
        // that case, and music and effect are not started.
        if (!waitForEngine()) {
            return;
        }

        speakSession.start();
        if (useCache && !audioFocus.isActive()) {
            audioFocus.showDefaultEffect();
        }

        speakEngine.setPitch(pitch);
        speakEngine.setRate(rate);
        // Single-message mode ends through speechCompleteListener, which also shuts the engine
        // down.
        speakEngine.setCallback(speechCompleteListener);

        speakEngine.speak(text);
    }

    private synchronized void speakCurrentSentence(int pitch, int rate) {
        // 現在位置の文章を取得
        String readingSentence = "";
        // An index past the end, or a missing list, makes get throw, which ends speaking through
        // finishSpeaking(false).
        try {
            readingSentence = (String) textList.get(sentenceIndex);
        } catch (Exception e) {
            finishSpeaking(false);
            return;
        }

        // The sentence is dropped while the engine is already speaking or gone; the index is not
        // advanced.
        if (speakEngine == null || speakEngine.isSpeaking()) {
            return;   // 既に読み上げ中
        }

        if (!waitForEngine()) {
            return;
        }

        speakSession.start();
        if (useCache && !audioFocus.isActive()) {
            audioFocus.showDefaultEffect();
        }

        speakEngine.setPitch(pitch);
        speakEngine.setRate(rate);
        // sentenceListener moves on to the next sentence when this one ends.
        speakEngine.setCallback(sentenceListener);

        speakEngine.speak(readingSentence);
    }

    /**
     * Polls every 100 ms and gives up once more than 3000 ms have passed. Callers are
     * synchronized, so the service lock stays held while waiting, and finishSpeaking blocks until
     * this returns.
     */
    private boolean waitForEngine() {
        // 設定完了まで待機(最大3秒待機する)
        long start = System.currentTimeMillis();
        while (!isEngineReady()) {

            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {

            }

            // 3秒を超えたら諦める
            if (System.currentTimeMillis() - start > 3 * 1000) {
                return false;
            }
        }
        return true;
    }

    public void setSpeakCallback(final VoiceEngine.Listener speakCallback) {
        this.speakCallback = speakCallback;
    }

    /**
     * フィールダに設定された情報を基に発声する.
     *
     */
    public synchronized void startSpeaking(
            ScenarioConfig source, ArrayList messages, ArrayList bgmSet, boolean useCache, VoiceEngine.Listener callback
    ) {
        // The caller's list is kept, not copied, and the index restarts at 0, so a new call begins
        // from the first message even after an earlier stop.
        textList = messages;
        speakCallback = callback;
        stopped = false;
        sentenceIndex = 0;
        this.useCache = useCache;
        // A fresh BgmManager replaces the previous one; it is prepared only when bgmSet is given.
        speakSession = BgmManager.create(this);
        if (bgmSet != null) {
            for (String file : (ArrayList<String>)bgmSet) {
                speakSession.addFile(file);
            }
            speakSession.prepare();
        }
        // With no source, only the state and music setup above take place and nothing is spoken.
        if (source == null) {
            return;
        }

        FileInputStream fIn = null;
        CharacterStore store = CharacterRepositoryProvider.getInstance(this);
        // Fallback pre-sound path: the data directory, then the character path, then the sound's
        // file name.
        String soundFileName = getApplicationInfo().dataDir + "/" + store.getCharacterPath(source.getName()) + source.getPreSound().getName();

        TtsSettings amtalk = source.getSource();
        speechRate = amtalk.getRate();
        speechPitch = amtalk.getPitch();
        // Voice setup runs in the background while the pre-sound plays; speaking waits for it in
        // waitForEngine.
        speakInThread(amtalk.getText()); //テキストのみ先行して準備しておく

        tempSoundFile = null;  //バッファ解放
        try {
            stopped = false;
            // Empty or absent embedded data means the pre-sound is read from soundFileName.
            // Otherwise the bytes are written to a temporary .aac file in the cache directory,
            // because the player is fed a file descriptor.
            if (source.getPreSound().getData() == null || source.getPreSound().getData().length == 0) {
                final File f = new File(soundFileName);
                // With neither embedded data nor a file on disk, nothing plays, the completion
                // listener never fires and no sentence is spoken.
                if (!f.exists()) return;
                fIn = new FileInputStream(f);
            } else {
                tempSoundFile = File.createTempFile("tmp", ".aac", this.getCacheDir());
                final FileOutputStream fos = new FileOutputStream(tempSoundFile);
                fos.write(source.getPreSound().getData());
                fos.close();
                fIn = new FileInputStream(tempSoundFile);
            }
            final FileDescriptor fd = fIn.getFD();
            final int streamType = DeviceCapability.getCapabilityLevel(this);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setAudioAttributes(AudioUtility.getAttributesForStream(streamType));
            mediaPlayer.setDataSource(fd);
            // MediaPlayer allows closing the descriptor once setDataSource returns; the finally
            // block closes the stream again, which has no further effect.
            fIn.close();
            mediaPlayer.prepare();
            // The listener captures this source's TtsSettings, so the first sentence uses its
            // pitch and rate.
            mediaPlayer.setOnCompletionListener(player -> onFileCompleted(amtalk, player));
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * フィールダに設定された情報を基に発声する.
     *
     */
    public synchronized void startSpeakingFile(
            ScenarioConfig source, String message, ArrayList bgmSet, boolean useCache
    ) {
        // Unlike startSpeaking, a null source returns before any state or music is touched, and
        // bgmSet is always iterated, so it has to be a list.
        if (source == null) {
            return;
        }

        // This mode leaves textList, sentenceIndex, speakCallback and the stored rate and pitch
        // unchanged.
        this.useCache = useCache;
        speakSession = BgmManager.create(this);
        for (String file : (ArrayList<String>)bgmSet) {
            speakSession.addFile(file);
        }
        speakSession.prepare();

        FileInputStream fIn = null;
        CharacterStore store = CharacterRepositoryProvider.getInstance(this);
        String soundFileName = getApplicationInfo().dataDir + "/" + store.getCharacterPath(source.getName()) + source.getPreSound().getName();

        TtsSettings amtalk = source.getSource();
        speakInThread(amtalk.getText()); //テキストのみ先行して準備しておく

        tempSoundFile = null;  //バッファ解放
        try {
            stopped = false;
            if (source.getPreSound().getData() == null || source.getPreSound().getData().length == 0) {
                final File f = new File(soundFileName);
                if (!f.exists()) return;
                fIn = new FileInputStream(f);
            } else {
                tempSoundFile = File.createTempFile("tmp", ".aac", this.getCacheDir());
                final FileOutputStream fos = new FileOutputStream(tempSoundFile);
                fos.write(source.getPreSound().getData());
                fos.close();
                fIn = new FileInputStream(tempSoundFile);
            }

            final FileDescriptor fd = fIn.getFD();
            mediaPlayer.reset();
            // Only the stream type is set here; no audio attributes are applied, unlike in
            // startSpeaking.
            mediaPlayer.setAudioStreamType(DeviceCapability.getCapabilityLevel(this));
            mediaPlayer.setDataSource(fd);
            fIn.close();
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(player -> onTextFileCompleted(amtalk, message, player));
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the instance through LocalBinder.getService.
        return this.binder;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        speakEngine = new TtsSpeaker(this);
        mediaPlayer = new MediaPlayer();
        speakSession = BgmManager.create(this);
        audioFocus = new DisplayEffectController(this, false);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        speakEngine.shutdown();
        speakEngine = null;
        // The player is reset and then released, and engine, player and effect fields are set to
        // null.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        audioFocus.stopEffectImmediately(true);
        audioFocus = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    /**
     * Local binder
     */
    public class LocalBinder extends Binder {
        /**
         * サービスのインスタンスを返す.
         *
         * @return StartupEmoparSpeakServiceサービスのインスタンス
         */
        StartupEmoparSpeakService getService() {
            return StartupEmoparSpeakService.this;
        }
    }

    public synchronized void finishSpeaking(boolean after) {
        // true picks stopEffect and false picks stopEffectImmediately(false). stopped is set
        // before the engine stops, so a completion callback that follows sees it.
        speakSession.stop(false);
        if (after) {
            audioFocus.stopEffect();
        } else {
            audioFocus.stopEffectImmediately(false);
        }
        stopped = true;
        speakEngine.stop();
    }
}
