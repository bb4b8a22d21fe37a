/*
 * Wraps a vendor BLE manager so a caller can connect to one peripheral, start a measurement and
 * collect every stored measurement record, then poll flags for progress. startManager must run
 * first: it starts the background handler thread whose looper delivers both listeners' callbacks,
 * and creates the manager that connect later uses. After the connected callback stores the
 * peripheral, startMeasurement sets off a callback chain (finished, then count, then records
 * fetched one at a time) that fills the measurements list and ends by disconnecting. Callbacks set
 * volatile flags (hasError, measurementsDone, userInfoRetrieved) that caller threads read through
 * the getters.
 */
package ble;

import app.util.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.co.synonor.comm.ble.TNTBLEManager;
import jp.co.synonor.comm.ble.TNTBLEPeripheral;
import jp.co.synonor.comm.ble.TNTDeviceInformation;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;
import jp.co.synonor.comm.ble.TNTUserInformation;

public class BleManagerWrapper {
    private static final String TAG = "TntBleManagerWrapper";

    /**
     * Manager callbacks arrive on the handler thread's looper; they only set hasError or store the
     * peripheral, and a status of -1 is never counted as an error.
     */
    private final TNTBLEManager.TNTBLEManagerListener managerListener = new TNTBLEManager.TNTBLEManagerListener() {
        @Override
        public void onTNTBLEManagerStateUpdated(int value) {
            if (value == 3) {
                hasError = true;
            }
        }

        @Override
        public void onTNTBLEPeripheralDeviceDiscovered(TNTBLEManager manager, String address, int value) {
        }

        @Override
        public void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, TNTDeviceInformation information) {
            // Stores the peripheral for the caller-facing methods and gives its listener a Handler
            // on the same looper as the manager listener, so both listeners' callbacks share the
            // one background thread.
            BleManagerWrapper.this.peripheral = peripheral;
            BleManagerWrapper.this.peripheral.setTNTBLEPeripheralListener(peripheralListener, new Handler(handlerThread.getLooper()));
            DebugLog.debugLog(TAG, "onTNTBLEPeripheralConnected :" + peripheral.getName());
        }

        @Override
        public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral peripheral, int value) {
            if (value != -1) {
                hasError = true;
            }
        }

        @Override
        public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int value) {
            if (value != -1) {
                hasError = true;
            }
        }

        @Override
        public void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, int value) {
            if (value != -1) {
                hasError = true;
            }
        }

        @Override
        public void onTNTBLEPeripheralDiscoverIgnored(TNTBLEManager manager, int value) {
            if (value != -1) {
                hasError = true;
            }
        }
    };

    /**
     * Peripheral callbacks drive the measurement retrieval chain; each step issues the next
     * request from inside the previous callback.
     */
    private final TNTBLEPeripheral.TNTBLEPeripheralListener peripheralListener = new TNTBLEPeripheral.TNTBLEPeripheralListener() {
        @Override
        public void onDisconnectionRequested(TNTBLEPeripheral peripheral, int value, int r) {
            // Here 0 is the success status, unlike the manager callbacks where only -1 is exempt.
            if (value != 0) {
                hasError = true;
            }
        }

        @Override
        public void onMeasurementCountRetrieved(TNTBLEPeripheral peripheral, int count, int status, int requestId) {
            DebugLog.debugLog(TAG, "onMeasurementCountRetrieved count:" + count + " deviceStatus:" + status);
            // The count is stored only on status 0, and records are requested only if there is at
            // least one; with a count of 0 the chain stops and measurementsDone stays false. For
            // example, a count of 3 requests record 3 first.
            if (status == 0) {
                measurementCount = count;
                if (measurementCount >= 1) {
                    peripheral.retrieveMeasurementInformation(count);
                }
            }
        }

        @Override
        public void onMeasurementFinished(TNTBLEPeripheral peripheral, int value, int r) {
            DebugLog.debugLog(TAG, "onMeasurementFinished :" + value);
            // A non-zero value ends the chain here without setting hasError.
            if (value == 0) {
                peripheral.retrieveMeasurementCount();
            }
        }

        @Override
        public void onMeasurementInformationRetrieved(TNTBLEPeripheral peripheral, int number, TNTMeasurementInformation measurementInformation, int state, int requestId) {
            DebugLog.debugLog(TAG, "onMeasurementInformationRetrieved number:" + number + "\n" +
                    " date:" + measurementInformation.getDate().toString() + "\n" +
                    " bodywater:" + measurementInformation.getBodyWater() + "\n" +
                    " musclemass:" + measurementInformation.getMuscleMass() + "\n" +
                    " musclemassscore:" + measurementInformation.getMuscleMassScore() + "\n" +
                    " musclemassjudgement:" + measurementInformation.getMuscleMassJudgement() + "\n" +
                    " bonemass:" + measurementInformation.getBoneMass() + "\n" +
                    " bonemassjudgement:" + measurementInformation.getBoneMassJudgement() + "\n" +
                    " visceralFat:" + measurementInformation.getVisceralFat() + "\n" +
                    " visceralFatJudgement:" + measurementInformation.getVisceralFatJudgement() + "\n" +
                    " basalmetabolicRate:" + measurementInformation.getBasalMetabolicRate() + "\n" +
                    " basalmetabolicRateJudgement:" + measurementInformation.getBasalMetabolicRateJudgement() + "\n" +
                    " metabolicAge:" + measurementInformation.getMetabolicAge() + "\n" +
                    " temperature:" + measurementInformation.getTemperature() + "\n" +
                    " weightZero:" + measurementInformation.getWeightZero() + "\n" +
                    " muscleQuality:" + measurementInformation.getMuscleQuality() + "\n" +
                    " muscleQualityJudgement:" + measurementInformation.getMuscleQualityJudgement() + "\n" +
                    " figure:" + measurementInformation.getFigure() + "\n" +
                    " height:" + measurementInformation.getHeight() + "\n" +
                    " activityLevel:" + measurementInformation.getActivityLevel() + "\n" +
                    " weight:" + measurementInformation.getWeight() + "\n" +
                    " BMI:" + measurementInformation.getBodyMassIndex() + "\n" +
                    " BMIJudge:" + measurementInformation.getBodyMassIndexJudgement() + "\n" +
                    " bodyFat:" + measurementInformation.getBodyFat() + "\n" +
                    " bodyFatJudgement:" + measurementInformation.getBodyFatJudgement());

            measurements.add(measurementInformation);

            // Walks record numbers downward to 1: with a count of 3 it fetches 3, 2, then 1, and
            // only after record 1 marks the run done and disconnects.
            if (number == 1) {
                measurementsDone = true;
                peripheral.disconnect();
            } else {
                number--;
                DebugLog.debugLog(TAG, "try retrieve number:" + number);
                peripheral.retrieveMeasurementInformation(number);
            }
        }

        @Override
        public void onRequestFailed(TNTBLEPeripheral peripheral, int status) {
            // Statuses -1 and 6 are not counted as errors.
            if (status != -1 && status != 6) {
                hasError = true;
            }
        }

        @Override
        public void onRssiUpdated(TNTBLEPeripheral tntblePeripheral, int i) {

        }

        @Override
        public void onUUIDSaved(TNTBLEPeripheral peripheral, int userNumber, int state, int requestId) {
        }

        @Override
        public void onUserInformationRetrieved(TNTBLEPeripheral peripheral, TNTUserInformation userInformation, int state, int requestId) {
            DebugLog.debugLog(TAG, "onUserInformationRetrieved :" + userInformation.getNickname());
            // Only the flag is kept; the retrieved user information itself is not stored.
            userInfoRetrieved = true;
        }

        @Override
        public void onUserInformationSaved(TNTBLEPeripheral peripheral, TNTUserInformation userInformation, int state, int requestId) {
        }
    };

    private final Context context;
    /**
     * Its looper backs every listener Handler, so it must be started (by startManager) before any
     * callbacks can run.
     */
    private final HandlerThread handlerThread = new HandlerThread(TAG);
    private TNTBLEManager manager;
    /**
     * Volatile because it is written on the handler thread and read by caller threads.
     */
    private volatile TNTBLEPeripheral peripheral;
    /**
     * Set from connect's last argument and passed to retrieveUserInformation.
     */
    private int userNumber = 0;
    private int measurementCount;
    private volatile boolean measurementsDone = false;
    /**
     * Raw list of TNTMeasurementInformation items, appended on the handler thread and cast back on
     * read.
     */
    private ArrayList measurements = null;
    private volatile boolean userInfoRetrieved = false;
    private volatile boolean hasError = false;

    // Orders measurements newest first
    private static int compareByDate(TNTMeasurementInformation a, TNTMeasurementInformation b) {
        // Arguments are reversed to sort descending: if a is at 1000 ms and b at 2000 ms,
        // Long.compare(2000, 1000) is positive, so b sorts first.
        return Long.compare(b.getDate().getTime(), a.getDate().getTime());
    }

    public BleManagerWrapper(Context context) {
        this.context = context;
        manager = null;
        peripheral = null;
        measurements = new ArrayList<>();
    }

    /**
     * Issues a connect request only when the manager exists and reports state 1, the same test as
     * isManagerReady. A true result means the request was sent, not that a connection exists; that
     * is reported through onTNTBLEPeripheralConnected. UUID.fromString throws
     * IllegalArgumentException on a malformed string.
     */
    public boolean connect(String uuid, String peripheralUUID, int del) {
        if (manager != null) {
            if (manager.getState() == 1) {
                userNumber = del;

                UUID pUUID = UUID.fromString(peripheralUUID);
                manager.connect(uuid, pUUID, 0, false);
                return true;
            }
        }
        return false;
    }

    public TNTMeasurementInformation getLatestMeasurement() {
        if (!measurements.isEmpty()) {
            // Sorts the shared list in place, so the order seen through getMeasurements changes
            // after this call; returns null when the list is empty.
            Collections.sort(measurements, (a, b) -> compareByDate((TNTMeasurementInformation) a, (TNTMeasurementInformation) b));
            return (TNTMeasurementInformation) measurements.get(0);
        }
        return null;
    }

    public List getMeasurements() {
        // Returns the live list, not a copy.
        return measurements;
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean isManagerReady() {
        if (manager != null) {
            if (manager.getState() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isMeasurementsDone() {
        return measurementsDone;
    }

    public boolean isUserInfoRetrieved() {
        return userInfoRetrieved;
    }

    public boolean isPeripheralConnected() {
        if (peripheral != null) {
            // Only peripheral state 2 counts as connected.
            if (peripheral.getState() == 2) {
                return true;
            }
        }
        return false;
    }

    public void startManager() {
        // HandlerThread.start throws IllegalThreadStateException if called again, so this can run
        // only once per wrapper.
        handlerThread.start();
        manager = new TNTBLEManager(context);
        manager.setTNTBLEManagerListener(managerListener, new Handler(handlerThread.getLooper()));
    }

    public void stopManager() {
        if (manager != null) {
            // Cancels any pending connection before destroying the manager; clearing the field
            // makes connect, isManagerReady and startMeasurement return false afterwards.
            manager.cancelConnection();
            manager.destroy();
            manager = null;
        }
    }

    public boolean startMeasurement() {
        // Requires a ready manager and a peripheral from the connected callback; the peripheral's
        // own state is not checked.
        if (isManagerReady() && peripheral != null) {
            peripheral.startMeasurement();
            return true;
        }
        return false;
    }

    public void retrieveUserInformation() {
        // The peripheral is null until the connected callback has run, so this must only be called
        // after that.
        peripheral.retrieveUserInformation(userNumber);
    }
}
