/*
 * Tracks whether a wired headset or a Bluetooth A2DP device is connected and publishes that to the
 * catcher framework. A broadcast receiver registered in onCatcherStart handles plug, A2DP
 * connection and adapter-off intents. It updates the stored flags, KeyHeadsetType and
 * KeyHeadsetMicState, and on a new connection posts a report that dispatches a Headset event 10 ms
 * later. Bluetooth setup (the A2DP proxy and a delayed cancel of wired reports) runs only when
 * BLUETOOTH_CONNECT is granted or the SDK is below 31, either at start or later through onCommand.
 * getInt answers KeyHeadsetPlugState live rather than from the stored flags.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.device2.Logger2;
import app.util.DebugLog;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class HeadsetCatcher extends AbstractCatcher {
    /**
     * Last states seen from broadcasts. The receiver compares new states with them to drop
     * repeated intents, and reads them when one link drops to tell whether the other still holds.
     */
    private boolean wiredConnected = false;
    private boolean micConnected = false;
    private boolean bluetoothConnected = false;
    private Handler handler = new Handler();
    /**
     * Set by onServiceConnected and cleared in onCatcherStop. While it is null, an A2DP CONNECTED
     * intent counts as not connected and requestA2dpProfile asks for a proxy.
     */
    private BluetoothA2dp a2dpProfile = null;

    public static String getCatcherName() {
        return "Headset";
    }

    private final Runnable reportRunnable = () -> {
        reportState();
    };

    private final Runnable cancelRunnable = () -> {
        cancelReport();
    };

    /**
     * Run by cancelRunnable 100 ms after Bluetooth setup. It removes a report still waiting on the
     * handler, but only while a wired headset is marked connected; otherwise a pending report
     * still goes out.
     */
    private void cancelReport() {
        if (wiredConnected) {
            handler.removeCallbacks(reportRunnable);
        }
    }

    /**
     * The plug state and type are copied only when the base bundle exists, so a null bundle yields
     * an event carrying just EventType 401.
     */
    private void reportState() {
        Bundle extra = new Bundle();
        extra.putInt("EventType", 401);
        BaseBundle b = getBundle();
        if (b != null) {
            extra.putInt("KeyHeadsetPlugState", 1);
            extra.putInt("KeyHeadsetType", b.getInt("KeyHeadsetType", 0));
        }

        dispatchEvent("Headset", extra);
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("HeadsetCatcher", "onReceive: " + intent.getAction());
            Boolean connected = false;
            // 0: wired headset, 1: bluetooth
            int type = 0;
            switch (intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG:
                    // Any positive state extra counts as plugged, and a missing extra defaults to
                    // 0, i.e. unplugged. A repeated intent with an unchanged state returns here
                    // without touching mic or type.
                    connected = intent.getIntExtra("state", 0) > 0;
                    if (connected == wiredConnected) {
                        return;
                    } else {
                        wiredConnected = connected;
                    }

                    micConnected = wiredConnected ? (intent.getIntExtra("microphone", 0) == 1) : false;
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    Logger2.debug("HeadsetCatcher", "state: " + state + " device num = " + (a2dpProfile == null ? "0" : a2dpProfile.getConnectedDevices().size()));
                    // CONNECTED counts only if the proxy also lists a device. DISCONNECTED,
                    // DISCONNECTING and CONNECTING fall through with connected left false, and any
                    // other value, including a missing extra (-1), returns.
                    if (state == BluetoothA2dp.STATE_CONNECTED) {
                        connected = (a2dpProfile != null) && !a2dpProfile.getConnectedDevices().isEmpty();
                    } else if ((state != BluetoothA2dp.STATE_DISCONNECTED) &&
                            (state != BluetoothA2dp.STATE_DISCONNECTING) &&
                            (state != BluetoothA2dp.STATE_CONNECTING)) {
                        return;
                    }
                    if (connected == bluetoothConnected) {
                        return;
                    } else {
                        bluetoothConnected = connected;
                    }

                    type = 1;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only handled when a Bluetooth link was marked; other adapter states are
                    // ignored. connected stays false, so the stored values change but no report is
                    // posted.
                    if ((adapterState == BluetoothAdapter.STATE_OFF) && bluetoothConnected) {
                        type = 1;
                        bluetoothConnected = false;
                        Logger2.debug("HeadsetCatcher", "ACTION_STATE_CHANGED, STATE_OFF");
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }

            // 0: disconnected, 1: connected
            int plug = 0;
            // On a disconnect the other link decides what is stored. For example, unplugging a
            // wired headset while bluetoothConnected is true gives plug 1 and type 1, and losing
            // Bluetooth with a wired headset still in gives type 0. plug only feeds the log line.
            if (connected){
                plug = 1;
            } else {
                if(wiredConnected || bluetoothConnected) {
                    plug = 1;
                    if(!wiredConnected) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                }
            }

            putBoolean("KeyHeadsetMicState", micConnected);
            putInt("KeyHeadsetType", type);

            Logger2.debug("HeadsetCatcher", "Headset detected: " + (plug == 1 ? "Con" : "Discon") +"," + (type == 0 ? "HS" : "BT") +
                    " Mic:" + micConnected);


            // Only connects lead to a Headset event; disconnects update the stored values
            // silently.
            if(connected){
                handler.postDelayed(reportRunnable, 10);
            }
        }
    };

    private void registerHeadsetReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener(){
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy){
            // Keeps the A2DP proxy for later checks and marks Bluetooth connected if a device is
            // already linked, so a headset connected before start is known. No event is dispatched
            // from here.
            if(profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;

                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if(devices != null && !devices.isEmpty()) {
                    putInt("KeyHeadsetType", 1);
                    Logger2.debug("HeadsetCatcher", "detected A2DP.");
                    bluetoothConnected = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            return;
        }
    };

    private void requestA2dpProfile() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Skips the request once a proxy is held, and does nothing without an adapter.
        if(bluetoothAdapter != null && a2dpProfile == null) {
            bluetoothAdapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.A2DP);
        }
    }

    private void unregisterHeadsetReceiver(Context context) {
        context.unregisterReceiver(headsetReceiver);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // Computed on each call. A wired headset gives 1 without a Bluetooth check; otherwise the
        // adapter's A2DP state decides, with CONNECTING already counted as plugged. Without the
        // permission or an adapter the answer is 0.
        if ("KeyHeadsetPlugState".equals(key)) {
            if (wiredConnected) {
                return 1;
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter != null
                        && (Build.VERSION.SDK_INT < 31
                            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                    int state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                    boolean connected = (state == BluetoothProfile.STATE_CONNECTED) ||
                            (state == BluetoothProfile.STATE_CONNECTING);
                    return connected ? 1 : 0;
                }

                return 0;
            }
        } else {
            return super.getInt(key, defaultValue);
        }
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();
        registerHeadsetReceiver(getContext());
        if(Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED) {
            DebugLog.debugLog("HeadsetCatcher", "bluetooth permission granted.");
            // Wired plug broadcasts are still received when permission is missing; only this
            // cancel and the proxy request wait for it.
            handler.postDelayed(cancelRunnable, 100);
            requestA2dpProfile();
        } else {
            DebugLog.debugLog("HeadsetCatcher", "bluetooth permission not granted.");
        }
        return 0;
    }

    @Override
    public int onCatcherStop() {
        unregisterHeadsetReceiver(getContext());
        if (a2dpProfile != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            }
            a2dpProfile = null;
        }
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int onCommand(String command, Bundle params) {
        // Only a true BLUETOOTH_PERMISSION_GRANTED flag is handled, repeating the Bluetooth half
        // of onCatcherStart; anything else returns 3.
        if(params.containsKey("BLUETOOTH_PERMISSION_GRANTED")
                && params.getBoolean("BLUETOOTH_PERMISSION_GRANTED")) {
            DebugLog.debugLog("HeadsetCatcher", "receive bluetooth permission granted message");
            handler.postDelayed(cancelRunnable, 100);
            requestA2dpProfile();
            return 0;
        }
        return 3;
    }

    @Override
    public int getCatcherType() {
        return 0;
    }
}
