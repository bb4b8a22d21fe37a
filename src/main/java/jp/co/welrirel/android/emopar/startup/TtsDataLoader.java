/*
 * Checks whether any of three version keys has a module to extract and, if so, extracts them,
 * retrying while the extractor reports status 2. A partial wake lock is held around the work, and
 * the listener gets state 0 just before extraction starts. The result is -1 when nothing needs
 * extracting or extraction ends in status 0, 1, 4 or 5. Status 3 gives 1, status 6 gives 2, and
 * any other status gives 0; the result is also stored in the inherited result field.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.os.PowerManager;

import app.content.ExternalFileExtractor;
import app.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TtsDataLoader extends StartupLoader {
    /**
     * Raw list, so each key is cast to String when checked; extractModules receives the whole
     * list.
     */
    private static final ArrayList versionKeys;
    static {
        versionKeys = new ArrayList();
        versionKeys.add("HOYA_VERSION");
        versionKeys.add("LIVE_EFFECT_VERSION");
        versionKeys.add("ANNIVERSARY_VERSION");
    }

    public TtsDataLoader(Context context, StateListener listener) {
        super(context, listener);
    }

    @Override
    public Integer loadInBackground() {

        PowerManager pwm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HoyaTtsLoader");
        // The lock releases itself after 120000 ms if it is not released earlier.
        wakeLock.acquire(120000);

        ExternalFileExtractor extractor = ExternalFileExtractor.getInstance(getContext());

        // いずれかのキーで hasModule が true なら展開する
        boolean needExtract = false;

        // The loop does not stop at the first hit; it checks every key.
        for (Object key : versionKeys) {
            if (extractor.hasModule((String) key)) {
                needExtract = true;
            }
        }

        int result = 0;

        if (needExtract) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
            DebugLog.debugLog("HoyaTtsLoader", "execCheckAndExtract");
            long startTime = System.currentTimeMillis();
            int status = extractor.extractModules(versionKeys);
            DebugLog.debugLog("HoyaTtsLoader", "finish execCheckAndExtract : " + status);

            long elapsedTime = 0;
            Object lock = new Object();

            // Status 2 is retried every 5 seconds until 180000 ms have passed since the first
            // attempt, which allows at most about 36 retries. Nothing notifies the lock, so the
            // wait is only a timed pause, and interrupts are ignored.
            while (status == 2 && elapsedTime < 180000) {
                synchronized (lock) {
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                    }
                    DebugLog.debugLog("HoyaTtsLoader", "execCheckAndExtract");
                    status = extractor.extractModules(versionKeys);
                    DebugLog.debugLog("HoyaTtsLoader", "finish execCheckAndExtract : " + status);
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
            }

            // Status 2 still left at the timeout matches none of these branches, so the result
            // stays 0.
            if (status == 0
                    || status == 1
                    || status == 5
                    || status == 4) {
                result = -1;
            }
            if (DebugLog.isEnabled()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.US);
                Date endDate = new Date(System.currentTimeMillis() - startTime);
                DebugLog.debugLog("HoyaTtsLoader", "extracted content " + dateFormat.format(endDate));
            }

            if (status == 3) {
                result = 1;
            }
            if (status == 6) {
                result = 2;
            }
            if (DebugLog.isEnabled()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.US);
                Date endDate = new Date(System.currentTimeMillis() - startTime);
                DebugLog.debugLog("HoyaTtsLoader", "finish to prepare speak " + dateFormat.format(endDate));
            }
        } else {
            DebugLog.debugLog("HoyaTtsLoader", "already installed HoyaTtsExternalModule");
            // isHeld guards the release because the lock may already have expired by its timeout.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return -1;
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        this.result = result;
        return result;
    }
}
