/*
 * Drives TNTBLEManager through pairing with a ScaleStandIn on Robolectric's Bluetooth shadows. The
 * @Before method enables the adapter, starts a scan and feeds one scan result built from a raw
 * advertisement; each test then sends ACTION_BOND_STATE_CHANGED broadcasts. Manager and peripheral
 * callbacks become strings in the shared events list, which the tests compare whole. Work runs on
 * the main looper and on the manager's worker looper, so idle() pumps both after every step.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import scale.ScaleStandIn;

/**
 * The bond-state receiver that TNTBLEPeripheral registers while pairing: a bonded scale is
 * connected over GATT and synchronised, a failed bonding ends the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in callback order; comparing the whole list makes any extra or missing event fail.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice scaleDevice;
    private TNTBLEManager manager;
    private ScaleStandIn scale;

    @Before
    public void pairWithScannedScale() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled through its shadow so the manager finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        manager = new TNTBLEManager(app);
        manager.setTNTBLEManagerListener(new Recorder());
        scale = new ScaleStandIn(manager.getSettings().secondaryUuid, manager.getSettings().primaryUuid);
        scaleDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
        // createBond on this device reports success.
        shadowOf(scaleDevice).setCreatedBond(true);
        // Each GATT connection to the scale gets the scale's service and notify characteristic,
        // and its callback is replaced by the one scale.connect returns around the manager's.
        shadowOf(scaleDevice).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(scale.getService());
            shadow.allowCharacteristicNotification(scale.getNotifyCharacteristic());
            shadow.setGattCallback(scale.connect(shadow.getGattCallback()));
        });
        manager.connect(0);
        // The scan callback used below exists only after connect and an idle.
        idle();
        // One advertising structure: the length 9 covers the type byte 0x09 (complete local name
        // in the Bluetooth advertising format) and the eight name characters.
        byte[] advertised = {9, 0x09, 'T', 'N', 'T', '_', 'P', 'A', 'I', 'R'};
        // parseFromBytes is hidden, so it is reached through reflection and invoked with a null
        // target as a static method.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        // The first registered scan callback gets the result, with an RSSI of -50.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(scaleDevice, (ScanRecord) parse.invoke(null, advertised), -50, 0));
        idle();
    }

    @Test
    public void bondedScaleIsConnectedAndSynchronised() {
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // A bond broadcast for a different device must open no GATT connection to the scale.
        app.sendBroadcast(bondIntent(other, BluetoothDevice.BOND_BONDED));
        idle();
        assertTrue(shadowOf(scaleDevice).getBluetoothGatts().isEmpty());

        connectBondedScale();

        // Exactly one event: the connection, with the trimmed model name and the person memory
        // count from the device information.
        assertEquals(List.of("connected RD-900 4"), events);
        assertEquals(TNTBLEManager.TNTBLEManagerState.READY, manager.getState());
        assertEquals(TNTBLEPeripheral.TNTBLEPeripheralState.CONNECTED, manager.peripheral.getState());
    }

    @Test
    public void failedBondingFailsTheConnection() {
        // BOND_NONE after BOND_BONDING is a failed bonding; it is reported once with reason 5 and
        // the peripheral is cleared.
        app.sendBroadcast(bondIntent(scaleDevice, BluetoothDevice.BOND_NONE));
        idle();

        assertEquals(List.of("failed 5"), events);
        assertNull(manager.peripheral);
        // A BONDED broadcast after the failure no longer opens a connection.
        app.sendBroadcast(bondIntent(scaleDevice, BluetoothDevice.BOND_BONDED));
        idle();
        assertTrue(shadowOf(scaleDevice).getBluetoothGatts().isEmpty());
    }

    /** The measurement, the user slot and the UUID go through the same frames and parsing. */
    @Test
    public void connectedScaleMeasuresAndKeepsTheUser() {
        connectBondedScale();
        // Read back as 70.25 kg and 19.8 body fat: hundredths of a kilogram and tenths of the fat
        // value.
        scale.setReading(7025, 198);
        TNTBLEPeripheral peripheral = manager.peripheral;
        // Each callback issues the next request, so one startMeasurement chains the count, the
        // reading at that index, the read of user slot 1, its save with a new nickname, and the
        // UUID save.
        peripheral.setTNTBLEPeripheralListener(new TNTBLEPeripheral.TNTBLEPeripheralListener() {
            public void onMeasurementFinished(TNTBLEPeripheral p, int status, int result) {
                p.retrieveMeasurementCount();
            }

            public void onMeasurementCountRetrieved(TNTBLEPeripheral p, int count, int status, int result) {
                // The count is used as the index; with one stored reading that is index 1, as the
                // expected event shows.
                p.retrieveMeasurementInformation(count);
            }

            public void onMeasurementInformationRetrieved(TNTBLEPeripheral p, int index,
                    TNTMeasurementInformation m, int status, int result) {
                events.add(index + ": " + m.getWeight() + m.getWeightUnit() + " " + m.getBodyFat());
                p.retrieveUserInformation(1);
            }

            public void onUserInformationRetrieved(TNTBLEPeripheral p, TNTUserInformation u, int status, int result) {
                u.setNickname("TARO");
                p.saveUserInformation(u, 1);
            }

            public void onUserInformationSaved(TNTBLEPeripheral p, TNTUserInformation u, int status, int result) {
                // Height 170.0 is what slot 1 holds; the nickname must come back as TARO.
                events.add("saved " + u.getNickname() + " " + u.getHeight());
                p.saveUUID(UUID.fromString("52b95bbd-6138-48a8-bf3c-cdb25b90ef76"));
            }

            public void onUUIDSaved(TNTBLEPeripheral p, int id, int status, int result) {
                events.add("uuid of user " + id);
            }

            public void onDisconnectionRequested(TNTBLEPeripheral p, int status, int result) {
            }

            public void onRssiUpdated(TNTBLEPeripheral p, int rssi) {
            }

            public void onRequestFailed(TNTBLEPeripheral p, int status) {
                // Any failure enters the events list and breaks the comparison.
                events.add("request failed " + status);
            }
        });
        peripheral.startMeasurement();
        idle();

        assertEquals(List.of("connected RD-900 4", "1: 70.25kg 19.8", "saved TARO 170.0", "uuid of user 1"), events);
        assertEquals("52b95bbd-6138-48a8-bf3c-cdb25b90ef76", scale.getSavedUuid());
    }

    /**
     * Sends BONDED for the scale, takes the GATT the manager opened and reports it connected, so
     * discovery and the device information read can follow; get(0) throws if no GATT was opened.
     */
    private void connectBondedScale() {
        app.sendBroadcast(bondIntent(scaleDevice, BluetoothDevice.BOND_BONDED));
        idle();
        BluetoothGatt gatt = shadowOf(scaleDevice).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(scaleDevice.getAddress());
        idle();
    }

    /**
     * Every intent gives BONDING as the previous state, as during pairing.
     */
    private static Intent bondIntent(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /**
     * Twenty rounds over both loopers, since work on one can post more work to the other; it is a
     * fixed count, not a wait until both are empty.
     */
    private void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(manager.workerHandler.getLooper()).idle();
        }
    }

    /**
     * Records connections, failures, ignored connections and disconnections; state updates and
     * discoveries are not recorded.
     */
    private class Recorder implements TNTBLEManager.TNTBLEManagerListener {
        @Override
        public void onTNTBLEManagerStateUpdated(int state) {
        }

        @Override
        public void onTNTBLEPeripheralConnected(TNTBLEManager m, TNTBLEPeripheral p, TNTDeviceInformation info) {
            events.add("connected " + info.getModelName().trim() + " " + info.getMaxPersonMemory());
        }

        @Override
        public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
            events.add("failed " + reason);
        }

        @Override
        public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager m, int reason) {
            events.add("ignored " + reason);
        }

        @Override
        public void onTNTBLEPeripheralDeviceDiscovered(TNTBLEManager m, String address, int rssi) {
        }

        @Override
        public void onTNTBLEPeripheralDisconnected(TNTBLEManager m, TNTBLEPeripheral p, int reason) {
            events.add("disconnected " + reason);
        }

        @Override
        public void onTNTBLEPeripheralDiscoverIgnored(TNTBLEManager m, int reason) {
        }
    }
}
