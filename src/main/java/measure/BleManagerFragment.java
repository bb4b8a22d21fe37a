/*
 * Pairs with a BLE peripheral through the TNTBLE library, reads its stored user records, writes a
 * chosen one back and reports progress to a ConnectionListener as integer statuses. onResume
 * builds a fresh manager and onPause destroys it, so startPairing and disconnect only work while
 * the fragment is resumed. After connecting, the peripheral listener chains
 * retrieveUserInformation calls from index 0 up to the device maximum, then emits status 0.
 * saveUser writes a record; its saved callback creates and stores an application UUID, and
 * onUUIDSaved emits status 1. Disconnection emits status 2.
 */
package measure;

import app.util.DebugLog;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import jp.co.synonor.comm.ble.TNTBLEManager;
import jp.co.synonor.comm.ble.TNTBLEPeripheral;
import jp.co.synonor.comm.ble.TNTDeviceInformation;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;
import jp.co.synonor.comm.ble.TNTUserInformation;

public class BleManagerFragment extends Fragment {
    private final TNTBLEManager.TNTBLEManagerListener bleManagerListener = new TNTBLEManager.TNTBLEManagerListener() {
        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEManagerStateUpdated(int state) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral device, int reason) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int reason) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralDeviceDiscovered(TNTBLEManager manager, String deviceAddress, int rssi) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralDiscoverIgnored(TNTBLEManager manager, int reason) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral device, TNTDeviceInformation information) {
            DebugLog.debugLog("TntBleManagerFragment", "onTNTBLEPeripheralConnected - " + device.getName() + " BtDeviceAddr:" + device.getAddress());
            // Stores the connection state that saveUser and getNicknameMaxLength rely on, then
            // starts the user scan at index 0.
            BleManagerFragment.this.deviceInfo = information;
            BleManagerFragment.this.peripheral = device;
            BleManagerFragment.this.peripheral.setTNTBLEPeripheralListener(BleManagerFragment.this.peripheralListener, BleManagerFragment.this.handler);
            BleManagerFragment.this.userIndex = 0;
            BleManagerFragment.this.peripheral.retrieveUserInformation(BleManagerFragment.this.userIndex);
            // maxUsers is updated only after the first request is issued;
            // onUserInformationRetrieved compares against it to end the chain.
            BleManagerFragment.this.maxUsers = information.getMaxPersonMemory();
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEManager.TNTBLEManagerListener
        public void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral device, int reason) {
            DebugLog.debugLog("TntBleManagerFragment", "onTNTBLEPeripheralDisconnected error:" + reason);
            // Any disconnection reports status 2; reason is only logged.
            if (BleManagerFragment.this.listener != null) {
                BleManagerFragment.this.listener.onStatusChanged(2);
            }
        }
    };
    private TNTBLEManager bleManager;
    private TNTDeviceInformation deviceInfo;
    /**
     * Bound to the Looper of the constructing thread; both library listeners are registered with
     * it.
     */
    private Handler handler = new Handler();
    private ConnectionListener listener;
    private TNTBLEPeripheral peripheral;
    private final TNTBLEPeripheral.TNTBLEPeripheralListener peripheralListener = new TNTBLEPeripheral.TNTBLEPeripheralListener() {
        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onRequestFailed(TNTBLEPeripheral device, int status) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onRssiUpdated(TNTBLEPeripheral device, int rssi) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onMeasurementCountRetrieved(TNTBLEPeripheral device, int count, int status, int result) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onMeasurementFinished(TNTBLEPeripheral device, int status, int result) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onMeasurementInformationRetrieved(TNTBLEPeripheral device, int index, TNTMeasurementInformation measurement, int status, int result) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onDisconnectionRequested(TNTBLEPeripheral device, int status, int result) {
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onUUIDSaved(TNTBLEPeripheral device, int id, int status, int result) {
            if (BleManagerFragment.this.listener != null) {
                BleManagerFragment.this.listener.onStatusChanged(1);
            }
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onUserInformationRetrieved(TNTBLEPeripheral device, TNTUserInformation userInfo, int status, int result) {
            // SparseArray.append acts like put when the key is not above the existing keys, so a
            // reconnect starting again at 0 overwrites earlier records. With maxUsers 4, replies
            // for indices 0 to 3 are stored, and the fourth reply raises userIndex to 4, which
            // ends the chain with status 0.
            BleManagerFragment.this.userInfos.append(BleManagerFragment.this.userIndex, userInfo);
            BleManagerFragment.this.userIndex++;
            if (BleManagerFragment.this.userIndex < BleManagerFragment.this.maxUsers) {
                device.retrieveUserInformation(BleManagerFragment.this.userIndex);
            } else if (BleManagerFragment.this.listener != null) {
                BleManagerFragment.this.listener.onStatusChanged(0);
            }
        }

        @Override // jp.co.synonor.comm.ble.TNTBLEPeripheral.TNTBLEPeripheralListener
        public void onUserInformationSaved(TNTBLEPeripheral device, TNTUserInformation userInfo, int status, int result) {
            // Runs after saveUser's write completes: generates an application UUID, sends it to
            // the device and persists the device address and UUID; onUUIDSaved then reports status
            // 1.
            UUID uuid = BleManagerFragment.this.bleManager.createApplicationUUID();
            DebugLog.debugLog("TntBleManagerFragment", "UUID: " + uuid);
            BleManagerFragment.this.peripheral.saveUUID(uuid);
            // getActivity must be non-null here, so the fragment has to be attached when this
            // callback arrives.
            SharedPreferences.Editor edit = BleManagerFragment.this.getActivity().getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE).edit();
            edit.putString("BLE_ADDR", device.getAddress());
            edit.putString("BLE_UUID", uuid.toString());
            edit.apply();
            SharedPreferences.Editor defaultEdit = PreferenceManager.getDefaultSharedPreferences(BleManagerFragment.this.getActivity()).edit();
            defaultEdit.putBoolean("preference_healthsupport_bodycompositionmeter_registered", true);
            defaultEdit.apply();
        }
    };
    /**
     * Default used until a connection supplies the device's person-memory count.
     */
    private int maxUsers = 4;
    /**
     * Keyed by device user slot; filled during the scan and edited in place by saveUser.
     */
    private SparseArray<TNTUserInformation> userInfos;
    private int userIndex = 0;

    public interface ConnectionListener {
        void onStatusChanged(int i);
    }

    /**
     * The framework re-creates fragments through this constructor, which leaves listener null so
     * statuses go nowhere.
     */
    public BleManagerFragment() {
        this.userInfos = new SparseArray();
    }

    public BleManagerFragment(ConnectionListener connectionListener) {
        this.listener = connectionListener;
        this.userInfos = new SparseArray();
    }

    /**
     * Needs a resumed fragment, since onPause nulls bleManager; reports status 2 itself after
     * tearing the manager down.
     */
    public void disconnect() {
        this.bleManager.cancelConnection();
        this.bleManager.destroy();
        this.bleManager = null;
        ConnectionListener connectionListener = this.listener;
        if (connectionListener != null) {
            connectionListener.onStatusChanged(2);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tearing down on pause means a connection never outlives the fragment leaving the
        // foreground; onResume then builds a new manager.
        TNTBLEManager manager = this.bleManager;
        if (manager != null) {
            manager.cancelConnection();
            this.bleManager.destroy();
            this.bleManager = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.bleManager = new TNTBLEManager(getActivity().getApplicationContext());
        this.bleManager.setTNTBLEManagerListener(this.bleManagerListener, this.handler);
    }

    public int getNicknameMaxLength() {
        TNTDeviceInformation info = this.deviceInfo;
        if (info == null) {
            // -1 before any connection, since deviceInfo is set only in
            // onTNTBLEPeripheralConnected.
            return -1;
        }
        return info.getNicknameAvailableLength();
    }

    public SparseArray<TNTUserInformation> getUserInfos() {
        return this.userInfos;
    }

    /**
     * Needs a connected peripheral, deviceInfo and a scanned entry at slot i. It stamps the record
     * with the current date, sets the pulse setting to 0, writes the record to slot i, and stores
     * the slot, nickname and model name in the TNTBLEMGR preferences.
     */
    public void saveUser(int i) {
        this.userInfos.get(i).setDate(new Date());
        Calendar instance = Calendar.getInstance();
        instance.setTime(this.userInfos.get(i).getDateOfBirth());
        // Birth time becomes 09:00:00.000 in the default time zone.
        instance.set(Calendar.HOUR_OF_DAY, 9);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        this.userInfos.get(i).setDateOfBirth(instance.getTime());
        this.userInfos.get(i).setEpPulseSetting(0);
        this.peripheral.saveUserInformation(this.userInfos.get(i), i);
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE).edit();
        edit.putInt("BLE_USERID", i);
        edit.putString("BLE_USERNAME", this.userInfos.get(i).getNickname());
        edit.putString("BLE_MODELNAME", this.deviceInfo.getModelName());
        edit.apply();
    }

    public void startPairing() {
        DebugLog.debugLog("TntBleManagerFragment", "startPairing");
        // Connects only in manager state READY. Any other state ignores the call silently.
        if (this.bleManager.getState() == TNTBLEManager.TNTBLEManagerState.READY) {
            this.bleManager.connect(0);
        }
    }

    /**
     * Returns 4 until a connection reports the device's count.
     */
    public int getMaxUsers() {
        return this.maxUsers;
    }
}
