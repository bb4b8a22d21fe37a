/*
 * Runs a scripted get-off-the-train demo. start acquires a partial wake lock, opens a dialog
 * holding a log list and launches DemoThread. That thread moves the system clock, feeds mock
 * network and GPS positions through MockLocationProvider and sends debug interrupts, posting each
 * step to the list through the handler. Midway it waits until the user taps the prompt row,
 * broadcasts a state-change pair and carries on. Cancelling the dialog interrupts the thread. Its
 * finally block then sends a last interrupt, stops the mock provider, broadcasts the state change
 * again and asks the handler to close the dialog and release the wake lock.
 */
package jp.co.welrirel.android.emopar.demo;

import app.debug.VellaNixDebug;

import app.db.LocationDb;

import app.util.DebugLog;

import app.device2.LorroDorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;

/**
 * 降車デモクラス
 */
public class GetoffDemo {

    /**
     * デモのモード
     */
    enum DemoMode {
        APPROACH_GETOFF_STATION, // 降車駅に近づくデモ
    }

    /**
     * メッセージハンドラ
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0: // FINISH
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Releases the wake lock taken in start. This point is reached through the FINISH
                // message sent at the end of DemoThread's finally block.
                wakeLock.release();
                break;
            case 1: // LOG
                // messages backs the adapter, so it is changed only on the handler's thread, and
                // notifyDataSetChanged then redraws the list.
                messages.add((String) msg.obj);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };
    
    private Context context;
    private AlertDialog dialog;
    private ArrayAdapter adapter;
    /**
     * Backing list shared with the ArrayAdapter; start clears it before building a new adapter.
     */
    private List messages = new ArrayList();
    private PowerManager.WakeLock wakeLock;
    /**
     * Written by onItemClick and read by DemoThread, both while holding demoThread's monitor. The
     * thread keeps waiting until this becomes true.
     */
    private boolean stationTapped = false;
    private DemoThread demoThread;
    private DemoMode mode;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public GetoffDemo(Context context) {
        super();

        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the user has the screen off during the
        // demo.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDemo");
    }

    /**
     * 緯度、経度をフォーマットする
     * 
     * @param location
     *            座標
     * @return フォーマットした位置情報
     */
    private String formatLocation(Location location) {
        if (location == null) {
            return "null";
        } else {
            // Locale.US keeps the decimal separator a dot. Three decimals are shown, for example
            // "(35.777, 139.721)".
            return String.format(Locale.US, "(%.3f, %.3f)", location.getLatitude(),
                    location.getLongitude());
        }
    }

    /**
     * リスト項目タップ時の処理
     * 
     * @param parent 親ビュー
     * @param view アイテムビュー
     * @param position ポジション
     * @param id タップされたアイテムのID
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the prompt row's exact text matches; tapping any other log line does nothing.
        // Locking demoThread, the same object DemoThread waits on through synchronized(this), lets
        // notifyAll wake its wait().
        String item = (String) parent.getItemAtPosition(position);
        if ("ここをタップして降車デモに進む".equals(item) && demoThread != null) {
            synchronized (demoThread) {
                stationTapped = true;
                demoThread.notifyAll();
            }
        }
    }

    /**
     * 終了ボタン押された時の処理
     * 
     * @param dialog
     *            ダイアログ
     * @param which
     *            タップされたボタン番号
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        stopDemo();
    }

    /**
     * キャンセルされた時の処理
     * 
     * @param dialog
     *            ダイアログ
     */
    private void onCancel(DialogInterface dialog) {
        stopDemo();
    }

    /**
     * ハンドラにログメッセージを送る
     * 
     * @param message
     *            ログメッセージ
     */
    private void postMessage(String message) {
        // Lets DemoThread append a line without touching the adapter itself; the handler applies
        // the change on its own thread.
        handler.sendMessage(Message.obtain(handler, 1, message));
    }

    /**
     * デモの停止
     */
    private void stopDemo() {
        // The interrupt ends any sleep, or the wait for the tap, with InterruptedException, which
        // sends the thread into its finally cleanup. demoThread is null until start has run.
        if (demoThread != null) {
            demoThread.interrupt();
        }
    }

    /**
     * 強制OFF/ONで画面変更を通知
     */
    private void sendStateChanged() {
        // Broadcasts the same action twice, first with the extra set to false and then to true.
        // The first send gets a copy, so changing the extra afterwards does not alter it.
        Intent stateChIntent = new Intent("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED");
        stateChIntent.putExtra("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(stateChIntent));
        stateChIntent.putExtra("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateChIntent);
    }

    /**
     * デモ開始
     * 
     * @param mode デモモード
     */
    public void start(DemoMode mode) {
        // The thread is started last, after the adapter exists, because its first postMessage
        // leads the handler to use the adapter.
        wakeLock.acquire();
        demoThread = new DemoThread();
        this.mode = mode;

        messages.clear();
        adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, messages);
        ListView lv = new ListView(context);
        lv.setAdapter(adapter);
        lv.setDivider(null);
        lv.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // Both the Cancel button and a cancel by back or an outside tap end up in stopDemo.
        dialog = new AlertDialog.Builder(context)
                .setView(lv)
                .setNegativeButton(context.getString(R.string.btn_text_cancel), (dialog, which) -> onNegativeClick(dialog, which))
                .setOnCancelListener(dialog -> onCancel(dialog))
                .create();
        dialog.show();
        demoThread.start();
    }

    /**
     * デモ実行クラス
     */
    private class DemoThread extends Thread {

        /**
         * コンストラクタ
         */
        public DemoThread() {
            super("GetoffDemoThread");
        }

        @Override
        public void run() {

            // Created per run. Its start registers both test providers and launches a feeder
            // thread that pushes the current position every 500 ms.
            final MockLocationProvider mockLocationProvider = new MockLocationProvider(context);
            long min = 1000 * 60;
            long sec = 1000;
            try {

                long time_start = System.currentTimeMillis();
                DebugLog.debugLog("GetoffStationDemo", "Demo start : " + mode);

                // 位置情報のモック設定
                postMessage("画面を消してください. 5秒後にデモを開始します.");
                Thread.sleep(5000);
                // The wall clock is set to 30 minutes before the recorded start time. About 2 s of
                // sleeps later it is set to start + 2050 ms, so the clock jumps forward by roughly
                // 30 minutes, which the "30分経過" line reports.
                SystemClock.setCurrentTimeMillis(time_start - 30 * min);
                mockLocationProvider.start(35.777, 139.721, 100);

                postMessage("赤羽駅に移動します");

                // Each step sends a debug interrupt, then sleeps a second before it logs or moves
                // the position.
                VellaNixDebug.sendInterrupt(
                    LorroDorManager.getInstance(context), 0, 1, 100);
                Thread.sleep(sec);
                postMessage("電車に乗りました");

                VellaNixDebug.sendInterrupt(
                    LorroDorManager.getInstance(context), 0, 2, 100);
                Thread.sleep(sec);
                DebugLog.debugLog("GetoffStationDemo",
                    "Ride from " + formatLocation(LocationDb.getLastLocation(context)));

                // 電車移動
                mockLocationProvider.setMockLocation(35.773, 139.722, 100);

                VellaNixDebug.sendInterrupt(
                    LorroDorManager.getInstance(context), 0, 4, 100);
                Thread.sleep(sec);
                DebugLog.debugLog("GetoffStationDemo",
                    "Detect train in " + formatLocation(LocationDb.getLastLocation(context)));

                // 電車移動
                mockLocationProvider.setMockLocation(35.645, 139.747, 100);

                // 時刻を戻して30分経過させる
                SystemClock.setCurrentTimeMillis(time_start + 2050);
                postMessage("30分経過");

                postMessage("品川駅に近づいています");
                postMessage("ここをタップして降車デモに進む");

                // タップ待ち
                synchronized (this) {
                    // Looping on the flag covers a tap that arrives before wait() is reached, as
                    // well as spurious wakeups. An interrupt from stopDemo ends the wait instead.
                    while (!stationTapped) {
                        wait();
                    }
                }

                // 画面の状態変更を通知
                sendStateChanged();

                // 降車デモ
                postMessage("画面を消してください. 5秒後にデモを開始します.");
                Thread.sleep(5000);

                // 電車移動
                mockLocationProvider.setMockLocation(35.631, 139.740, 100);

                VellaNixDebug.sendInterrupt(
                    LorroDorManager.getInstance(context), 0, 1, 100);
                Thread.sleep(sec);
                postMessage("品川駅で電車を降りました");
                DebugLog.debugLog("GetoffStationDemo",
                    "getoff train at " + formatLocation(LocationDb.getLastLocation(context)));

                Thread.sleep(5 * sec);
                postMessage("デモを終了するときはキャンセルを押してください");
                // Keeps the demo state for five minutes unless Cancel interrupts sooner.
                Thread.sleep(5 * min);

            } catch (InterruptedException e) {
                // 中断された場合はそのまま終了処理へ
            } finally {
                // デモ停止
                VellaNixDebug.sendInterrupt(
                    LorroDorManager.getInstance(context), 0, 1, 100);
                // This sleep gives the final interrupt a second before the mock providers are
                // removed. If it is interrupted, the trace is only printed and cleanup continues.
                try {
                    Thread.sleep(sec);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Blocks until the feeder thread has exited and the test providers are removed.
                mockLocationProvider.stop();

                // 画面の状態変更を通知
                sendStateChanged();

                DebugLog.debugLog("GetoffStationDemo", "demo finish");
                // Sends FINISH so the handler closes the dialog and releases the wake lock on its
                // own thread.
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * モック用の位置情報クラス
     */
    private static class MockLocationProvider {

        /**
         * コンテキスト
         */
        private Context context;
        /**
         * モックロケーション編集用のスレッド
         */
        private Thread mockThread;
        /**
         * 通信モック用のロケーション
         */
        private Location networkLocation;
        /**
         * GPSモック用のロケーション
         */
        private Location gpsLocation;

        /**
         * コンストラクタ
         * 
         * @param context コンテキスト
         */
        private MockLocationProvider(Context context) {
            super();
            this.context = context;
        }

        /**
         * モックロケーションの配置
         * 
         * @param latitude 緯度
         * @param longitude 経度
         * @param accuracy 精度
         */
        private void setMockLocation(final double latitude, final double longitude,
                final float accuracy) {
            // Each call builds fresh Location objects stamped with the current wall time and
            // elapsed realtime, and the feeder thread sends them on its next pass. The GPS copy
            // differs only in its provider name.
            networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
            networkLocation.setLatitude(latitude);
            networkLocation.setLongitude(longitude);
            networkLocation.setAccuracy(accuracy);
            networkLocation.setTime(System.currentTimeMillis());
            networkLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

            gpsLocation = new Location(networkLocation);
            gpsLocation.setProvider(LocationManager.GPS_PROVIDER);
        }

        /**
         * モックロケーションが有効かどうかを判断
         * 
         * @return モックロケーションが有効の場合はtrue、それ以外はfalse
         */
        private boolean isMockLocationEnabled() {
            // Reads "1" while mock locations are allowed. Once the setting reads anything else,
            // the feeder loop ends.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION)
                .contentEquals("1");
        }

        /**
         * モックロケーション編集スレッドを起動
         * 
         * @param latitude
         *            緯度
         * @param longitude
         *            経度
         * @param accuracy
         *            精度
         */
        private void start(final double latitude, final double longitude, final float accuracy) {
            // Only one feeder thread exists at a time, so a second start is ignored and later
            // positions have to go through setMockLocation.
            if (mockThread != null) {
                return;
            }
            // Both the network and GPS test providers are registered with the same flags (network
            // and cell required, no satellite, low power, coarse accuracy) and enabled before
            // feeding begins.
            final LocationManager manager = (LocationManager) (context
                    .getSystemService(Context.LOCATION_SERVICE));

            // ネットワークとGPSのテストプロバイダを登録
            manager.addTestProvider(LocationManager.NETWORK_PROVIDER, true, false, true, false,
                false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
            manager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            manager.addTestProvider(LocationManager.GPS_PROVIDER, true, false, true, false, false,
                false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
            manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            mockThread = new Thread("LocationMocker2") {
                @Override
                public void run() {
                    // The first position is set inside the thread, so both Location fields are
                    // non-null before the first push.
                    setMockLocation(latitude, longitude, accuracy);
                    while (isMockLocationEnabled()) {
                        try {
                            manager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER,
                                networkLocation);
                            manager.setTestProviderLocation(LocationManager.GPS_PROVIDER,
                                gpsLocation);
                        } catch (IllegalArgumentException e) {
                            // When pushing a location throws IllegalArgumentException, both test
                            // providers are added again and the next pass retries the push.
                            manager.addTestProvider(LocationManager.NETWORK_PROVIDER, true, false,
                                true, false, false, false, false, Criteria.POWER_LOW,
                                Criteria.ACCURACY_COARSE);

                            manager.addTestProvider(LocationManager.GPS_PROVIDER, true, false, true,
                                false, false, false, false, Criteria.POWER_LOW,
                                Criteria.ACCURACY_COARSE);
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep ends the feeder directly; the caller's
                            // stop handles the rest of the cleanup.
                            return;
                        }
                    }
                    stop();
                }

                @Override
                public void interrupt() {
                    super.interrupt();
                    try {
                        manager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
                        manager.removeTestProvider(LocationManager.GPS_PROVIDER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mockThread.start();
        }

        /**
         * モックロケーション編集スレッドを停止します
         */
        private void stop() {
            if (mockThread == null) {
                return;
            }

            // The interrupt removes the providers, and join waits for the feeder to exit. Clearing
            // the field afterwards lets start run again.
            mockThread.interrupt();
            try {
                mockThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mockThread = null;
        }
    }
}
