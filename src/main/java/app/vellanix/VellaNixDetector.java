/*
 * Detects once per process which sensor backend is available, and builds a bitmask of the sensors
 * the platform lists under one type-name prefix. The first getInstance call constructs the
 * singleton, whose constructor probes the system service and stores the result in a static field;
 * later calls return that cached value.
 */
package app.vellanix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.RemoteException;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.systemwrapper.DebugLog;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class VellaNixDetector {
    public static enum Backend {
        None,
        SystemServiceV2,
    }

    private static VellaNixDetector instance = null;
    private static Backend backend;

    private VellaNixDetector() {
        backend = detectBackend();
        DebugLog.logDebug("SensorHub2Type", "VellaNixType:" + backend);
    }

    public static int getSupportedSensors(Context context) {
        int i = 0;
        // Keeps only type strings with the prefix isJpSensor checks, so the contains tests below
        // run on a short list.
        List filter = context.getSystemService(SensorManager.class)
                .getSensorList(Sensor.TYPE_ALL)
                .stream()
                .map(Sensor::getStringType)
                .filter(VellaNixDetector::isJpSensor)
                .collect(Collectors.toList());
        if (filter.contains("jp.co.welrirel.sensor.gravitydetection")) {
            i = 1;
        }
        // The gravity sensor adds 1, and the two ex sensors together add 2 below edition version
        // 20 or 6 from version 20. Example: all three at version 20 give 1 + 6 = 7; below 20 they
        // give 3.
        if (filter.contains("jp.co.welrirel.sensor.stationalydetection_ex")
                && filter.contains("jp.co.welrirel.sensor.motiondetection_ex")) {
            int i2 = i + 2;
            if (EditionUtility.getVersion() < 20) {
                i = i2;
            } else {
                i2 += 4;
                i = i2;
            }
        }
        return i;
    }

    private Backend detectBackend() {
        try {
            // The service is only queried from edition version 18; an absent service, a false
            // answer or a RemoteException all yield None.
            if (EditionUtility.getVersion() >= 18) {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null && service.isVellaNixSupportedOnVellaNixManager2Wrapper()) {
                    return Backend.SystemServiceV2;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Backend.None;
    }

    public static synchronized Backend getInstance() {
        Backend backendValue;
        synchronized (VellaNixDetector.class) {
            if (instance == null) {
                // The constructor assigns the static backend, so detection runs once, under the
                // class lock.
                instance = new VellaNixDetector();
            }
            backendValue = backend;
        }
        return backendValue;
    }

    public static boolean hasSensor(Context context, int sensorType) {
        // True when any bit of sensorType is in the mask: with mask 3, sensorType 4 gives false
        // and 2 gives true. Each call rescans the sensor list.
        return (getSupportedSensors(context) & sensorType) > 0;
    }

    private static boolean isJpSensor(String type) {
        if (type == null || !type.startsWith("jp.co.welrirel.sensor.")) {
            return false;
        }
        return true;
    }
}
