/*
 * Drives Bluetooth LE discovery of TNT_PAIR devices and the connection to them, reporting progress
 * to a TNTBLEManagerListener. Public calls such as startScan, connect and cancelConnection hold
 * the manager's lock and move state among NOT_READY, READY, SCANNING, CONNECTING and
 * CANCELING_CONNECTION. Every change made here goes through setState, which reports it. Background
 * and delayed work is posted to a private HandlerThread and remembered in pendingTasks so
 * cancelPendingTasks can withdraw it. A matching scan result creates a TNTBLEPeripheral that
 * shares the worker handler and the CommunicationLog; failures file the log entry, send the log
 * and reset it.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import jp.co.synonor.comm.ble.logging.Logger2;

public class TNTBLEManager {

    public interface TNTBLEManagerListener {

        void onTNTBLEManagerStateUpdated(final int i);

        void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, TNTDeviceInformation info);

        void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral peripheral, int reason);

        void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int reason);

        void onTNTBLEPeripheralDeviceDiscovered(TNTBLEManager manager, String deviceAddress, int rssi);

        void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, int reason);

        void onTNTBLEPeripheralDiscoverIgnored(TNTBLEManager manager, int reason);
    }

    /**
     * Values held in state: connect and startScan act only in READY, and onDeviceFound treats
     * CANCELING_CONNECTION as a request to stop.
     */
    public static class TNTBLEManagerState {
        public static final int CANCELING_CONNECTION = 3;
        public static final int CONNECTING           = 2;
        public static final int NOT_READY            = 0;
        public static final int READY               = 1;
        public static final int SCANNING            = 4;

        private TNTBLEManagerState() {
        }
    }

    final class LeScanner {
        final TNTBLEManager manager = TNTBLEManager.this;

        /**
         * Set true when the scanner is built and false once stopScanning runs; volatile, so other
         * threads see the change without the lock.
         */
        volatile boolean scanning;

        private final BluetoothLeScanner        bluetoothLeScanner;
        private final ScanCallback              scanCallback = new ScanResultCallback(this);

        public LeScanner(BluetoothAdapter adapter) {
            this.scanning = true;
            this.bluetoothLeScanner = adapter.getBluetoothLeScanner();
        }

        /**
         * Always returns true, so startScanner always schedules the scan timeout.
         */
        public final boolean startScanning() {
            this.bluetoothLeScanner.startScan(this.scanCallback);
            return true;
        }

        public final synchronized void stopScanning() {
            this.scanning = false;
            this.bluetoothLeScanner.stopScan(this.scanCallback);
        }
    }

    static {
        // Runs once, when the class is first loaded.
        Logger2.log("TNTBLE for Android ver. 2.5.4.1 (lib version: 2.5.4.1. build: 20191216)");
    }

    final Context                  context;

    /**
     * Optional handler for listener callbacks; when it is null, callbacks run on the calling
     * thread while the manager's lock is held.
     */
    Handler                        callbackHandler;
    TNTBLEManagerListener          listener;

    CommunicationLog               log;

    int                            mode;
    TNTBLEPeripheral               peripheral;
    /**
     * Runnables posted to workerHandler that a later cancel must withdraw; guarded by the
     * manager's lock.
     */
    ArrayList                      pendingTasks;
    final TNTBLEPeripheral.GattEventListener
                                   peripheralListener       = new PeripheralCallback(this);

    private LeScanner              scanner;
    private final BluetoothAdapter bluetoothAdapter;
    UUID                           applicationUuid;
    private boolean                insightLogEnabled        = true;

    private final BleUuidPattern   settings;

    Handler                        workerHandler;

    private final BroadcastReceiver stateReceiver            = new StateReceiver(this);

    /**
     * Device address to accept; null accepts any TNT_PAIR device. connect stores its pinCode
     * argument here.
     */
    private String                 targetAddress;

    /**
     * One of the TNTBLEManagerState values; it stays NOT_READY until the adapter is seen enabled.
     */
    volatile int                   state                    = 0;

    public TNTBLEManager(Context ctx) {
        this.pendingTasks = new ArrayList();
        this.context = ctx;
        this.log = new CommunicationLog();
        this.settings = BleUuidPattern.detect(ctx);
        Objects.toString(this.settings.primaryUuid);
        Objects.toString(this.settings.secondaryUuid);

        // All background tasks run on this thread's looper; disconnectPeripheral(true) quits it.
        HandlerThread worker = new HandlerThread(getClass().getCanonicalName());
        worker.start();
        this.workerHandler = new Handler(worker.getLooper());

        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
        this.bluetoothAdapter = ((BluetoothManager) ctx.getSystemService("bluetooth")).getAdapter();

        // With the adapter off, the manager stays NOT_READY; later adapter changes reach
        // StateReceiver through the broadcast registered below.
        if (this.bluetoothAdapter.isEnabled()) {
            setState(TNTBLEManagerState.READY);
        }

        ctx.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));

    }

    /**
     * Handler.removeCallbacks only drops runnables still queued; a task that is already running is
     * not stopped.
     */
    private synchronized void cancelPendingTasks() {
        Iterator iterator = this.pendingTasks.iterator();
        while (iterator.hasNext()) {
            this.workerHandler.removeCallbacks((Runnable) iterator.next());
        }
        this.pendingTasks.clear();
    }

    public synchronized void cancelConnection() {

        cancelPendingTasks();

        // Nothing happens in NOT_READY. In any other state, scanning stops, the peripheral is
        // closed, and the open log entry is filed as "connection canceled" and sent before the log
        // is reset.
        if (this.state != 0) {
            stopScanner();
            disconnectPeripheral(false);

            if (this.log != null) {
                this.log.endEntry("connection canceled", true);
                TNTInsightClient.sendErrorLog(this.context, this.log);
                this.log.reset();
            }

        }
    }

    public synchronized void connect(int mode) {
        // Scans for any TNT_PAIR device, with no address filter and no application UUID.
        connect(null, null, mode, true);
    }

    public synchronized void connect(String pinCode, UUID uuid, int mode, boolean scan) {

        // Reason 6 marks a request made outside READY; with no listener set, the call is dropped
        // silently.
        if (this.state != TNTBLEManagerState.READY) {
            if (this.listener != null) {
                this.listener.onTNTBLEPeripheralConnectionIgnored(this, 6);
                return;
            }
            return;
        }

        this.targetAddress = pinCode;
        this.applicationUuid = uuid;
        this.mode = mode;

        if (uuid != null) {
            this.log.setUserResponseUuid(uuid);
        }

        // Withdraws any earlier queued task before scheduling the new one.
        cancelPendingTasks();

        if (scan) {

            // Scan path: the task is tracked so a cancel can remove it before it runs, and the
            // state becomes CONNECTING (2) at once.
            ManagerResetTask reset = new ManagerResetTask(this);
            this.pendingTasks.add(reset);
            this.workerHandler.post(reset);
            setState(2);

        } else {

            // Direct path: pinCode must be a device address here, since
            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
            // address.
            BluetoothDevice targetDevice = this.bluetoothAdapter.getRemoteDevice(this.targetAddress);
            // 12 is BluetoothDevice.BOND_BONDED; a device that is not bonded fails with reason 5
            // and no connection attempt.
            if (targetDevice != null && targetDevice.getBondState() == 12) {

                PeripheralConnectTask connect = new PeripheralConnectTask(this, targetDevice);
                this.pendingTasks.add(connect);
                this.workerHandler.post(connect);
                setState(2);

            } else {
                failConnection(5);
            }
        }

    }

    /**
     * The same UUID is recorded in the log as the user response UUID and returned.
     */
    public UUID createApplicationUUID() {
        UUID appUuid = UUID.randomUUID();
        this.log.setUserResponseUuid(appUuid);
        return appUuid;
    }

    public synchronized void destroy() {
        stopScanner();
        // With synced true, the worker looper is quit, either here or, when the peripheral is not
        // yet in state 0, through the GattCloseCallback given that flag.
        disconnectPeripheral(true);

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second destroy; that case is ignored.
            this.context.unregisterReceiver(this.stateReceiver);
        } catch (IllegalArgumentException e) {
            e.getMessage();
            e.getStackTrace();
        }
        setState(TNTBLEManagerState.NOT_READY);
    }

    synchronized void disconnectPeripheral(boolean synced) {
        if (this.peripheral != null) {
            // A peripheral in state 0 is closed and dropped at once; synced picks NOT_READY with
            // the looper quit, otherwise READY.
            if (this.peripheral.getState() == 0) {
                this.peripheral.close();
                this.peripheral = null;
                if (synced) {
                    this.workerHandler.getLooper().quit();
                    setState(TNTBLEManagerState.NOT_READY);
                    return;
                }
                setState(TNTBLEManagerState.READY);
                return;
            }
            // A peripheral in any other state gets a GattCloseCallback before close, and the final
            // state change is left to that callback.
            this.peripheral.setConnectionListener(new GattCloseCallback(this, synced));
            this.peripheral.close();
            return;
        }
        if (synced) {
            this.workerHandler.getLooper().quit();
            setState(TNTBLEManagerState.NOT_READY);
            return;
        }
        setState(TNTBLEManagerState.READY);
    }

    synchronized void failConnection(int reason) {

        // Worked example: reason 5 files the entry with result "failed to connect:(5)". The log is
        // sent before reset, because reset drops the entries and packets.
        this.log.endEntry(String.format("failed to connect:(%d)", Integer.valueOf(reason)), true);
        TNTInsightClient.sendErrorLog(this.context, this.log);

        this.log.reset();

        // Leaves the manager READY, or hands that step to GattCloseCallback if the peripheral is
        // still open.
        disconnectPeripheral(false);

        if (this.listener != null) {
            if (this.callbackHandler != null) {
                this.callbackHandler.post(new ConnectionFailedTask(this, reason));
            } else {
                // No peripheral object is passed to the listener, even when one existed before the
                // disconnect.
                this.listener.onTNTBLEPeripheralConnectionFailed(this, null, reason);
            }
        }

    }

    public synchronized int getState() {
        return this.state;
    }

    final BleUuidPattern getSettings() {
        return this.settings;
    }

    public String getUserResponseUUID() {
        // Because the log keeps its last generated UUID across resets, this returns null only
        // before the log's first entry.
        if (this.log == null || this.log.getSessionUuid() == null) {
            return null;
        }
        return this.log.getSessionUuid().toString();
    }

    public boolean isInsightLogEnable() {
        return this.insightLogEnabled;
    }

    final synchronized void onDeviceFound(BluetoothDevice device, byte[] advertisedData) {

        // 3 is CANCELING_CONNECTION: a found device ends the scan and returns the manager to READY
        // instead of connecting.
        if (this.state == 3) {
            stopScanner();

            disconnectPeripheral(false);
            setState(TNTBLEManagerState.READY);
            return;
        }

        if (device != null) {

            BtUtil.AdvertiseData ad = BtUtil.AdvertiseData.parse(advertisedData);
            String deviceName = ad.name;
            if (deviceName == null) {
                BtUtil.getDeviceAlias(device);
            }

            device.getAddress();
            // Only an advertised name that is exactly TNT_PAIR after trimming matches; other
            // devices are ignored, and scanning continues.
            if ("TNT_PAIR".equals((deviceName != null) ? deviceName.trim() : deviceName)) {
                String t = this.targetAddress;
                // A null targetAddress accepts the first TNT_PAIR device; otherwise the address
                // must match exactly.
                if (t == null || t.equals(device.getAddress())) {
                    stopScanner();
                    // Only one peripheral exists at a time; a match while one exists stops
                    // scanning and does nothing more.
                    if (this.peripheral == null) {
                        try {
                            this.peripheral = new TNTBLEPeripheral(this.context, this, this.workerHandler, device, this.mode, this.log);
                            this.peripheral.setConnectionListener(this.peripheralListener);
                            this.peripheral.connect(this.applicationUuid);
                            return;
                        } catch (IllegalStateException e) {
                            disconnectPeripheral(false);
                            setState(TNTBLEManagerState.READY);
                            failConnection(0);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }

        // A null device counts as a scan failure with reason 4.
        stopScanner();

        disconnectPeripheral(false);
        setState(TNTBLEManagerState.READY);
        failConnection(4);

    }

    /**
     * Reports each TNT_PAIR advertisement with its trimmed address and RSSI. No address filter or
     * de-duplication is applied here, so one device may be reported many times.
     */
    final synchronized void onScanResult(BluetoothDevice device, int rssi, byte[] advertisedData) {
        if (this.state == 3) {
            stopScan();
            return;
        }

        if (device != null) {
            BtUtil.AdvertiseData ad = BtUtil.AdvertiseData.parse(advertisedData);
            String deviceName = ad.name;
            String deviceAddress = device.getAddress();
            deviceName = (deviceName != null) ? deviceName.trim() : deviceName;
            deviceAddress = (deviceAddress != null) ? deviceAddress.trim() : deviceAddress;
            if ("TNT_PAIR".equals(deviceName) && this.listener != null) {
                this.listener.onTNTBLEPeripheralDeviceDiscovered(this, deviceAddress, rssi);
            }
        }
    }

    public synchronized void setTNTBLEManagerListener(TNTBLEManagerListener listener) {
        setTNTBLEManagerListener(listener, null);
    }

    /**
     * When a handler is given, every later callback is posted to it; otherwise the listener is
     * called directly.
     */
    public synchronized void setTNTBLEManagerListener(TNTBLEManagerListener listener, Handler callbackHandler) {
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }

    final synchronized void setState(int state) {

        // Setting the current state again causes no callback.
        if (this.state != state) {
            this.state = state;

            if (this.listener != null) {
                if (this.callbackHandler != null) {
                    this.callbackHandler.post(new StateUpdateTask(this));
                } else {
                    // A direct call runs on the calling thread while this lock is held.
                    this.listener.onTNTBLEManagerStateUpdated(this.state);
                }
            }
        }
    }

    public synchronized void startScan() {

        // Reason 6 reports a scan requested outside READY.
        if (this.state != TNTBLEManagerState.READY) {

            if (this.listener != null) {
                this.listener.onTNTBLEPeripheralDiscoverIgnored(this, 6);
            }

            return;
        }

        setState(TNTBLEManagerState.SCANNING);
        startScanner();
    }

    final synchronized void startScanner() {

        cancelPendingTasks();

        this.scanner = new LeScanner(this.bluetoothAdapter);
        if (this.scanner.startScanning()) {
            // The timeout is tracked in pendingTasks, so stopScanner removes it when scanning ends
            // early; otherwise it runs 5000 ms after the scan starts.
            ScanTimeoutTask timeoutTask = new ScanTimeoutTask(this);
            this.pendingTasks.add(timeoutTask);
            this.workerHandler.postDelayed(timeoutTask, 5000);
        }

    }

    public synchronized void stopScan() {
        // Acts only in SCANNING; in other states, including CONNECTING, nothing happens.
        if (this.state == TNTBLEManagerState.SCANNING) {
            stopScanner();
            setState(TNTBLEManagerState.READY);
        }
    }

    final synchronized void stopScanner() {

        // Withdraws the scan timeout and any other queued task before the scanner stops.
        cancelPendingTasks();

        if (this.scanner != null) {
            this.scanner.stopScanning();
            this.scanner = null;
        }
    }
}
