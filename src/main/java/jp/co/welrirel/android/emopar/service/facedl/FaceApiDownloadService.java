/*
 * Makes sure the Google Play Services face detector becomes usable by checking it repeatedly
 * across process restarts. The retry budget is kept in SharedPreferences under "count".
 * startDownloadIfNeeded starts the service with LAUNCH_TYPE 1 when the dock is available, the
 * edition version is at least 4 and the library is not ready. onStartCommand sets the budget on an
 * explicit start, or spends one retry on a null-intent restart, and then schedules a check five
 * seconds later. That check stops the service and stores -1 when the library is ready; otherwise
 * it kills the process, and the START_STICKY return lets the system recreate the service with a
 * null intent.
 */
package jp.co.welrirel.android.emopar.service.facedl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import dock.DockAvailability;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * Google Play Services の FaceAPI ダウンロードサービス
 */
public class FaceApiDownloadService extends Service {

    private static final String TAG = "FaceApiDownloadService";

    private static final boolean DEBUG_BUILD = "eng".equals(Build.TYPE);

    private FaceLibraryDownloader faceLibraryDownloader;

    /**
     * Created when the service object is constructed, so it posts to that thread's looper and the
     * delayed check runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Called at the end of every onStartCommand that returns START_STICKY; the readiness check
     * then runs 5000 ms later.
     */
    private void scheduleFaceCheck(final Context context) {
        if (DEBUG_BUILD) Log.v(TAG, "checkFaceAndFinish start");

        // 顔ライブラリのダウンロードをチェック
        handler.postDelayed(() -> checkFaceLibraryAndFinish(context), 5 * 1000);
    }

    /**
     * カウンタを1減算し、永続化します。
     *
     * @return 減算後のカウンタ値
     */
    private int decreaseCount(final Context context) {
        // A missing key reads as -1, so decreasing it stores -2; a stored 30 becomes 29.
        // onStartCommand ignores the returned value.
        if (DEBUG_BUILD) Log.v(TAG, "decreaseCount start");

        SharedPreferences prefs = getPreferences(context);
        int count = prefs.getInt("count", -1);
        count -= 1;

        // コミット
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count", count);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        if (DEBUG_BUILD) Log.v(TAG, "decreaseCount end count=" + count);
        return count;
    }

    /**
     * カウンタを取得します。
     *
     * @return 永続化されたカウンタ値
     */
    private static int getCount(final Context context) {
        SharedPreferences pref = getPreferences(context);
        // -1 is both the default for a missing key and the value stored once the library is ready.
        return pref.getInt("count", -1);
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences("faceapidl_pref", Context.MODE_PRIVATE);
    }

    private void checkFaceLibraryAndFinish(final Context context) {
        // On failure the whole process is killed, not just this service; any further retry depends
        // on the system restarting the sticky service with a null intent.
        if (faceLibraryDownloader.isFaceLibraryReady()) {
            setCount(context, -1);
            stopSelf();
        } else {
            int fromLoopPid = android.os.Process.myPid();
            android.os.Process.killProcess(fromLoopPid);
        }
    }

    private void setCount(final Context context, final int count) {
        if (DEBUG_BUILD) Log.v(TAG, "setCount start count=" + count);

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count", count);
        editor.apply();
    }

    /**
     * 必要に応じて FaceAPI のダウンロードをキックします。
     *
     * @param context
     * @return always true <br /> 常にtrueを返します。
     */
    public static boolean startDownloadIfNeeded(final Context context) {
        if (DockAvailability.isAvailable(context)) {
            if (EditionUtility.getVersion() >= 4) {
                FaceLibraryDownloader d = new FaceLibraryDownloader(context);
                if (!d.isFaceLibraryReady()) {
                    Intent intent = new Intent(context, FaceApiDownloadService.class);
                    // Type 1 selects the long budget of 30 retries in onStartCommand.
                    intent.putExtra("LAUNCH_TYPE", 1);
                    context.startService(intent);
                }
            }
        }
        // The result does not show whether the service was actually started.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG_BUILD) Log.v(TAG, "onBind start");
        // No Binding
        return null;
    }

    @Override
    public void onCreate() {
        if (DEBUG_BUILD) Log.v(TAG, "onCreate start");

        super.onCreate();
        faceLibraryDownloader = new FaceLibraryDownloader(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (DEBUG_BUILD) Log.v(TAG, "onDestroy start");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG_BUILD) Log.v(TAG, "onStartCommand() start intent=" + intent);

        final Context context = getApplicationContext();
        // The budgets count null-intent restarts. With 30, the explicit start and 30 restarts each
        // schedule a check, 31 checks in all, and the next restart stops the service at count 0.
        final int RETRY_SHORT = 10;
        final int RETRY_LONG = 30;
        int startingRetryCount = getCount(context);

        // A non-null intent is an explicit start; a null intent is the system restarting the
        // sticky service after the process was killed.
        if (intent != null) {
            // メインループ開始分
            if (faceLibraryDownloader.isFaceLibraryReady()) {
                setCount(context, -1);
                stopSelf();
                return START_NOT_STICKY;
            } else {
                Bundle extras = intent.getExtras();
                // A missing extra gives 0 and takes the default branch.
                int launchType = extras.getInt("LAUNCH_TYPE", 0);
                Log.i(TAG, "launchType=" + launchType);
                // リトライの長さを設定
                switch (launchType) {
                    case 1:
                        // 長いリトライ値を設定
                        setCount(context, RETRY_LONG);
                        break;
                    case 2:
                        // 各アプリの起動のタイプにより、リトライの値を設定
                        if (startingRetryCount < RETRY_SHORT) {
                            setCount(context, RETRY_SHORT);
                        }
                        break;
                    default:
                        // 上記以外のパターンは、短いリトライとして扱う
                        if (startingRetryCount < RETRY_SHORT) {
                            setCount(context, RETRY_SHORT);
                        }
                        break;
                }
            }
        } else {
            Log.i(TAG, "retryCount=" + startingRetryCount);
            // 単体サービス起動（まだダウンロードが終わっていない場合、再度呼び出しされる）分
            // リトライ回数を超過繰り返した場合
            if (startingRetryCount <= 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // ダウンロードは終わっている場合
            if (faceLibraryDownloader.isFaceLibraryReady()) {
                setCount(context, -1);
                stopSelf();
                return START_NOT_STICKY;
            } else {
                // Spend one retry: a stored 1 becomes 0, so the next restart stops at the check
                // above.
                decreaseCount(context);
            }
        }

        scheduleFaceCheck(context);
        return START_STICKY;
    }
}
