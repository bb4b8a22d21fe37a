/*
 * Runs startup preparation in the background while holding a partial wake lock that expires after
 * two minutes. It extracts external files, polls once per second until they are ready, stopped or
 * the load is canceled, then registers a character repository callback and starts a voice engine.
 * The result is -1 on success, 0 on failure, 1 when extraction returned 3 without becoming ready,
 * and 2 when extraction returned 6. The result is cached in the result field and re-delivered by
 * onStartLoading unless it is null or 0; onReset releases the engine and clears the cache. States
 * 0, 1 and 2 go to the optional listener.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.os.PowerManager;

import androidx.loader.content.AsyncTaskLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.content.ExternalFileExtractor;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

/**
 * スタートアップ起動時の初回ローダ。<br />
 * 外部データ抽出とCharaManager、音声発話エンジン初期化を行う。
 */
public class StartupLoader extends AsyncTaskLoader {

    /**
     * ログタグ。
     */
    private static final String TAG = "StartupLoader";

    /**
     * 音声発話エンジン。
     */
    private VoiceEngine speakCreator = null;

    /**
     * 処理結果として返す値。<br />
     * 未処理の場合はnullとする。<br />
     * 準備完了の場合は-1を入れる。
     */
    Integer result = null;

    /**
     * ステート変更リスナ。
     */
    final StartupLoader.StateListener listener;

    /**
     * ステート変更リスナ。
     */
    public interface StateListener {
        /**
         * ステート変更通知。
         *
         * @param state 変更後のステート
         */
        void onStateChanged(int state);
    }

    /**
     * 生成。
     *
     * @param context コンテキスト
     * @param listener リスナ
     */
    public StartupLoader(final Context context, StateListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * 準備完了通知。
     */
    private void notifyPrepared() {
        if (this.listener != null) {
            this.listener.onStateChanged(2);
        }
    }

    /**
     * すでに開始状態の場合は結果通知。<br />
     * @param data 結果データ
     */
    public void deliverIfStarted(final Integer data) {
        // A result that arrives while the loader is stopped is not delivered here; it stays cached
        // in result for onStartLoading.
        if (this.isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public Integer loadInBackground() {
        final PowerManager pm = (PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE);
        // loadResult starts at 1 and returnValue at 2; the branches below overwrite them.
        int loadResult = 1;
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "emopa:StartupLoader");
        // The timeout makes the lock release itself after two minutes; it is released below if
        // still held.
        wl.acquire(2 * 60 * 1000L);

        if (this.listener != null) {
            this.listener.onStateChanged(0);
        }

        DebugLog.debugLog(TAG, "execCheckAndExtract");

        long startTime = System.currentTimeMillis();
        final ExternalFileExtractor extractor =
                ExternalFileExtractor.getInstance(this.getContext());
        final int state = extractor.extractAll();
        DebugLog.debugLog(TAG, "load start");
        int returnValue = 2;
        // Extraction states 1, 2 and 4 make the loader report state 1 and wait; other states skip
        // the wait.
        if (state == 1
                || state == 2
                || state == 4) {
            DebugLog.debugLog(TAG, "extract files");
            if (this.listener != null) {
                this.listener.onStateChanged(1);
            }
            try {
                // 展開完了・停止・キャンセルのいずれかまで待機
                while (!extractor.isReady() && !extractor.isStopped()
                        && !this.isLoadInBackgroundCanceled()) {
                    Thread.sleep(1000L);
                    DebugLog.debugLog(TAG, "waiting for extract data");
                }
            } catch (InterruptedException e) {
                DebugLog.debugLog(TAG, "Interrupted while waiting extract external data");
            }
        }
        if (DebugLog.isEnabled()) {
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = new Date(System.currentTimeMillis() - startTime);
            DebugLog.debugLog(TAG, "extracted content " + formatter.format(d));
        }

        if (extractor.isReady() && !this.isLoadInBackgroundCanceled()) {
            DebugLog.debugLog(TAG, "initialize CharacterManager");
            CharacterRepositoryProvider.getInstance(this.getContext())
                    .addCallback(() -> {
                        this.notifyPrepared();
                    });

            if (!this.isLoadInBackgroundCanceled()) {
                DebugLog.debugLog(TAG, "initialize SpeakCreator");
                final VoiceEngine creator = EngineFactory.create(this.getContext(), null);
                creator.onStart();
                // This lock is shared with onReset, so a canceled engine is released here and a
                // kept one is stored where onReset can release it.
                synchronized (this) {
                    if (this.isLoadInBackgroundCanceled()) {
                        creator.release();
                        loadResult = 0;
                    } else {
                        this.speakCreator = creator;
                        // ここまで成功してたら完了
                        loadResult = -1;
                    }
                }
            } else {
                loadResult = 0;
            }
        } else if (state != 3) {
            loadResult = 0;
        }

        // Extraction state 6 returns 2 regardless of loadResult, even after a voice engine has
        // been stored; any other state returns loadResult.
        if (state != 6) {
            returnValue = loadResult;
        }

        if (DebugLog.isEnabled()) {
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = new Date(System.currentTimeMillis() - startTime);
            DebugLog.debugLog(TAG, "finish to prepare speak " + formatter.format(d));
        }

        if (wl.isHeld()) {
            wl.release();
        }
        this.result = returnValue;
        return returnValue;
    }

    @Override
    public void deliverResult(final Object data) {
        this.deliverIfStarted((Integer) data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Resetting also cancels any load still running.
        this.onStopLoading();
        synchronized (this) {
            if (this.speakCreator != null) {
                this.speakCreator.release();
                this.speakCreator = null;
            }
            this.result = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached -1, 1 or 2 is delivered again without reloading, while null or 0 forces a new
        // load. A failed load is therefore retried on the next start.
        if (this.result != null && this.result.intValue() != 0) {
            this.deliverIfStarted(this.result);
        } else {
            this.forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }
}
