/*
 * Debug screen that, after a delay the user types in seconds, either times a one-shot location fix
 * or times a network data fetch, and shows the outcome in a dialog. Each button parses the delay,
 * disables itself and sets a wake-up alarm whose broadcast action is handled by the receiver
 * registered in onCreate. A location measurement tries the gps provider first and falls back to
 * network, giving each provider its own 60-second timeout on the shared handler. Either a fix or a
 * final failure ends in showLocationResult, which re-enables the button, reports the elapsed time
 * and releases the wake lock. The listener, timeout callbacks, wake lock and last pending alarm
 * are shared fields, and onDestroy tears them down.
 */
package jp.co.welrirel.android.emopar.debug;

import app.debug.MockLocationProvider;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;

/**
 * 現在位置測位テスト.
 */
public class CurrentMeasureActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CurrentMeasureActivity";

    /**
     * Fixes from any provider other than gps whose accuracy radius is above this are reported as
     * failures; gps fixes are accepted whatever their accuracy.
     */
    private static final float ACCURACY_LIMIT = 100;

    /**
     * The four actions below build on this prefix, and onCreate registers all four in the
     * receiver's filter.
     */
    private static final String ACTION_ALARM = "jp.co.welrirel.android.emopar.debug.action.alarm";
    private static final String ACTION_ALARM_LOCATION = ACTION_ALARM + ".location";
    private static final String ACTION_ALARM_LOCATION_CHANGE_SHORT = ACTION_ALARM_LOCATION + ".change.short";
    private static final String ACTION_ALARM_LOCATION_CHANGE_LONG = ACTION_ALARM_LOCATION + ".change.long";
    private static final String ACTION_ALARM_NETWORK = ACTION_ALARM + ".network";

    private AlarmManager alarmManager;
    /**
     * Holds only the most recently scheduled alarm, so onDestroy can cancel it; the receiver
     * clears it once an alarm fires.
     */
    private PendingIntent pendingIntent;
    private EditText secondsInput;
    private Button locationButton;
    private Button locationShortButton;
    private Button locationLongButton;
    private Button networkButton;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private PowerManager.WakeLock wakeLock;
    private MockLocationProvider locationHelper;
    /**
     * Set when the binding connects and cleared when the service disconnects.
     */
    private EmoparService service = null;

    private Handler handler;
    /**
     * Wall-clock time taken when the location alarm fires, so the user's delay is not counted in
     * the reported time.
     */
    private long measureStartTime;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's ServiceBinder for this cast to succeed.
            service = ((EmoparService.ServiceBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private void cancelTimeout() {
        // A null token removes every pending callback, so the timeout for whichever provider is
        // active is dropped.
        handler.removeCallbacksAndMessages(null);
    }
    private void showLocationResult(Location location) {
        // Elapsed time in milliseconds, as the message labels it; a start of 1000 and a current
        // time of 4500 give "3500 msec".
        long sec = System.currentTimeMillis() - measureStartTime;
        // Only the plain location button is re-enabled here; the other buttons are re-enabled by
        // their own alarm actions.
        locationButton.setEnabled(true);
        CharSequence time =
            DateFormat.format("HH:mm:ss", System.currentTimeMillis());
        if (location == null) {
            showAlert("測位失敗",
                    time + "\n測位にかかった時間 : " + sec + " msec");
        } else {
            showAlert("測位完了",
                    time + "\n種別 : " + location.getProvider() +
                    "\n緯度経度 : (" + location.getLatitude() + ", "
                    + location.getLongitude() + ")"
                    + "\n測位にかかった時間 : " + sec + " msec");
        }
        // The wake lock is released after every result, whether it is a success or a failure.
        setWakeLockHeld(false);
    }

    /**
     * 通信テスト用のデータ取得処理. 現在は常に null を返す.
     *
     * @return 取得したデータ
     */
    private SparseArray fetchNetworkData() {
        return null;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            // The alarm has fired, so there is nothing left for onDestroy to cancel.
            pendingIntent = null;
            String action = intent.getAction();
            // An action that matches no case does nothing.
            switch (action) {
                case ACTION_ALARM_LOCATION: {
                    measureStartTime = System.currentTimeMillis();
                    // startMeasure returns false only when neither gps nor network could be
                    // started.
                    if (!startMeasure()) {
                        showAlert("測位失敗", "GPS設定OFFになってません？");
                        locationButton.setEnabled(true);
                    }
                    break;
                }
                case ACTION_ALARM_LOCATION_CHANGE_SHORT: {
                    locationShortButton.setEnabled(true);
                    break;
                }
                case ACTION_ALARM_LOCATION_CHANGE_LONG: {
                    // Moves the mock provider to a second fixed position, replacing the one set at
                    // click time, so two positions arrive the chosen delay apart.
                    locationHelper.enable();
                    locationHelper.setMockLocation(34.702117, 135.495758);
                    locationLongButton.setEnabled(true);
                    break;
                }
                case ACTION_ALARM_NETWORK: {
                    Log.d(TAG, "network start");
                    long stime = System.currentTimeMillis();
                    String result;
                    // The network timing brackets only this call.
                    SparseArray data = fetchNetworkData();
                    long sec = System.currentTimeMillis() - stime;
                    Log.d(TAG, "network end");
                    if (data == null) {
                        result = "通信失敗";
                        showAlert("エラー", result);
                    } else {
                        result = "通信時間 : " + sec + " msec";
                        showAlert("通信成功", result);
                    }
                    networkButton.setEnabled(true);
                    break;
                }
            }
        }
    };

    /**
     * Runs when a provider gives no fix within the timeout; a gps timeout falls back to network,
     * and a network timeout ends the measurement as a failure.
     */
    private void onLocationTimeout(String provider) {
        stopLocationUpdates();
        Log.d(TAG, "Location timeout " + provider);
        if ("gps".equals(provider)) {
            // The return value is not needed here, because a disabled network provider already
            // reports the failure itself inside startMeasureInternal.
            startMeasureInternal("network");
        } else {
            showLocationResult(null);
        }
    }

    private void scheduleTimeout(final String provider) {
        // 60 * 1000 = 60000 ms per provider, so a gps timeout followed by a network timeout takes
        // about two minutes in total.
        handler.postDelayed(() -> onLocationTimeout(provider), 60 * 1000);
    }

    private void showAlert(CharSequence title, CharSequence message) {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show();
    }

    private boolean startMeasure() {
        if (startMeasureInternal("gps")) {
            return true;
        }
        // Reached when the permission check fails or gps is disabled; the network attempt then
        // reports its own failure.
        return startMeasureInternal("network");
    }

    private boolean startMeasureInternal(String provider) {
        Log.d(TAG, "startMeasureInternal(" + provider + ")");
        // Measurement goes ahead only if at least one of fine or coarse location permission is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showAlert("エラー", "位置情報へアクセスする権限がないため実行できません。");
            return false;
        }

        // Clears any earlier listener and timeout so that only one provider is listening at a
        // time.
        stopLocationUpdates();

        if (!locationManager.isProviderEnabled(provider)) {
            Log.d(TAG, "startMeasureInternal(" + provider + ") error");
            // Only the network failure produces a result dialog, because a gps failure is followed
            // by a network attempt.
            if (provider.equals("network"))
                showLocationResult(null);
            return false;
        }

        // The timeout is posted before the updates are requested, so it covers the whole wait for
        // the first fix.
        scheduleTimeout(provider);
        locationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // Uses the provider reported on the fix, not the one requested, to decide how to
                // judge it.
                String provider = location.getProvider();
                Log.d(TAG, "onLocationChanged(" + provider + ")");
                // Stopping on the first fix makes each measurement one-shot and also cancels its
                // timeout.
                stopLocationUpdates();
                if ("gps".equals(provider)) {
                    Log.d(TAG, "onLocationChanged(" +
                            location.getLatitude() + ", " +
                            location.getLongitude() + ")");
                    showLocationResult(location);
                } else if (location.getAccuracy() > ACCURACY_LIMIT) {
                    Log.d(TAG, "onLocationChanged(" + provider +
                            ") accuracy is worse. " + location.getAccuracy());
                    showLocationResult(null);
                } else {
                    showLocationResult(location);
                }
            }
        };
        // A minimum interval of 10000 ms and a distance of 0; only the first delivered fix is
        // used.
        locationManager.requestLocationUpdates(provider,
                10000 /*10 sec*/, 0, locationListener);

        // The CPU is kept awake only while gps is searching; switching to network releases the
        // lock.
        if (provider.equals("gps"))
            setWakeLockHeld(true);
        else
            setWakeLockHeld(false);

        return true;
    }

    private void stopLocationUpdates() {
        cancelTimeout();

        // Before the first measurement there is nothing to remove, so only the timeout is
        // cancelled.
        if (locationListener == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showAlert("エラー", "位置情報へアクセスする権限がないため実行できません。");
            return;
        }
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The isHeld checks keep acquire and release paired, so repeated calls with the same value
     * have no further effect.
     */
    private void setWakeLockHeld(boolean held) {
        if (held) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.d(TAG, "wakelock acquire");
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "wakelock release");
            }
        }
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        long sec;
        try {
            // Whole seconds only: "5" puts the alarm 5000 ms ahead, while empty or non-numeric
            // text shows an alert and schedules nothing.
            sec = Long.parseLong(secondsInput.getText().toString());
        } catch (NumberFormatException e) {
            showAlert("エラー", "秒数は数字で指定してね！");
            return;
        }
        final Intent intent;
        switch (v.getId()) {
            case R.id.start_location: {
                Log.d(TAG, "onClick(location)");
                // The button stays disabled until its alarm action, or the measurement it starts,
                // re-enables it.
                v.setEnabled(false);
                intent = new Intent(ACTION_ALARM_LOCATION);
                // All alarms use request code 0, but their different actions keep their
                // PendingIntents distinct.
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device when the alarm fires.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + sec * 1000, pendingIntent);
                break;
            }
            case R.id.start_location_change_short: {
                Log.d(TAG, "onClick(LocationChangeShort)");
                v.setEnabled(false);
                intent = new Intent(ACTION_ALARM_LOCATION_CHANGE_SHORT);
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + sec * 1000, pendingIntent);
                break;
            }
            case R.id.start_location_change_long: {
                Log.d(TAG, "onClick(LocationChangeLong)");
                v.setEnabled(false);
                // The first mock position is set at click time; the receiver moves it to the
                // second position when the alarm fires.
                locationHelper.enable();
                locationHelper.setMockLocation(35.680676, 139.765197);
                intent = new Intent(ACTION_ALARM_LOCATION_CHANGE_LONG);
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + sec * 1000, pendingIntent);
                break;
            }
            case R.id.start_network: {
                Log.d(TAG, "onClick(network)");
                v.setEnabled(false);
                intent = new Intent(ACTION_ALARM_NETWORK);
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + sec * 1000, pendingIntent);
                break;
            }
        }
    }

    // Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_measure);
        locationButton = (Button)findViewById(R.id.start_location);
        locationButton.setOnClickListener(this);
        locationButton.setText("測位(Plannerへの通知無し)");
        locationShortButton = (Button)findViewById(R.id.start_location_change_short);
        locationShortButton.setOnClickListener(this);
        locationShortButton.setText("測位(Plannerへの通知有り)");
        locationLongButton = (Button)findViewById(R.id.start_location_change_long);
        locationLongButton.setOnClickListener(this);
        // This button is hidden, so its path cannot be started from the screen.
        locationLongButton.setVisibility(View.INVISIBLE);
        networkButton = (Button)findViewById(R.id.start_network);
        networkButton.setOnClickListener(this);
        secondsInput = (EditText)findViewById(R.id.seconds);
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ALARM_LOCATION);
        filter.addAction(ACTION_ALARM_LOCATION_CHANGE_SHORT);
        filter.addAction(ACTION_ALARM_LOCATION_CHANGE_LONG);
        filter.addAction(ACTION_ALARM_NETWORK);
        // Not exported, so only broadcasts from this app, such as its own alarms, reach the
        // receiver.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        PowerManager powerManager =
            (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, during the gps wait.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "EmoparDebug");
        locationHelper = new MockLocationProvider(this);
        // With flags 0 the bind does not create the service, so the connection is made only while
        // the service is running.
        bindService(new Intent(this, EmoparService.class),
                serviceConnection, 0);
        // Created on the main thread, so timeouts run there alongside the location and broadcast
        // callbacks.
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        if (locationHelper != null) {
            locationHelper.disable();
        }
        // unbindService releases the binding whether or not a connection has been made.
        unbindService(serviceConnection);
        // Removes the listener and any pending timeout, so no callback reaches the destroyed
        // activity.
        stopLocationUpdates();
        // Releases the lock if a gps measurement was still in progress.
        setWakeLockHeld(false);
        super.onDestroy();
    }
}
