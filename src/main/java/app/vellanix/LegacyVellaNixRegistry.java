/*
 * Lets many callbacks share one service listener: callbacks sit in ten per-sensor-type maps keyed
 * by their toString(), and a single stub looks up and runs the matching one when the service
 * reports a change. setContext or registerListener must run first, since they create the maps and
 * hand the stub to the service; every entry point synchronizes on the class.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopa.systemservice.VellaNixListenerWrapper;
import jp.co.welrirel.android.emopa.systemservice.SensorSettings;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * Same routing as VellaNixRegistry, but bound to the service's non-2 wrapper methods.
 */
public abstract class LegacyVellaNixRegistry {
    static private Context context;

    static private IEmopaSystemService service;
    static private VellaNixListenerWrapper listener;
    /**
     * The index is the sensor type, so only types 0 to 9 are valid; get throws
     * IndexOutOfBoundsException otherwise.
     */
    static private ArrayList listenerMaps = new ArrayList(); // List of HashMap<String, VellaNixCallback>

    // Internal
    static protected synchronized void setContext(Context context) {
        LegacyVellaNixRegistry.context = context;
        registerListeners();
    }

    static private void registerListeners() {
        // The maps are added only while fewer than ten exist, so repeated calls keep existing
        // registrations.
        if (listenerMaps.size() < 10) {
            for (int i = 0; i < 10; i++) {
                listenerMaps.add(new HashMap());
            }
        }
        service = SystemServiceManager.getService();
        // The stub is created once; each call still fetches the service and passes it the same
        // stub again.
        if (listener == null) {
            listener = new VellaNixListenerWrapper.VellaNixListenerStub() {
                @Override
                public void onVellaNixChanged(SensorSettings info, String sensorId) {
                    VellaNixReading reading = new VellaNixReading(LegacyVellaNixRegistry.context, info);
                    VellaNixCallback callback;
                    synchronized (LegacyVellaNixRegistry.class) {
                        callback = (VellaNixCallback) ((HashMap) LegacyVellaNixRegistry.listenerMaps.get(info.type)).get(sensorId);
                        // Types 3, 4 and 5 are one-shot: the entry is removed after its first
                        // delivery. The callback runs after the lock is released, so a slow
                        // callback does not hold up registry calls.
                        if (callback != null && (info.type == 3 || info.type == 4 || info.type == 5)) {
                            ((HashMap) LegacyVellaNixRegistry.listenerMaps.get(info.type)).remove(sensorId);
                        }
                    }
                    if (callback != null) {
                        callback.onVellaNixChanged(reading);
                    }
                }
            };
        }
        if (service == null) return;
        try {
            service.newVellaNixManagerWrapper(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static private boolean isReady() {
        service = SystemServiceManager.getService();
        return service != null && listener != null;
    }

    static protected synchronized int registerListener(VellaNixCallback callback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        if (callback == null) return -1;
        registerListeners();
        // Re-registering a callback replaces its entry, and two callbacks with equal toString()
        // share one slot.
        String cbHash = callback.toString();
        ((HashMap) listenerMaps.get(sensorType)).put(cbHash, callback);
        // The map entry is stored before readiness is checked, so it stays even when -1 is
        // returned.
        if (!isReady()) return -1;
        return service.registerVellaNixListenerOnVellaNixManagerWrapper(cbHash, sensorType, samplingPeriodUs, maxReportLatencyUs);
    }

    static protected synchronized void setVellaNixParam(VellaNixParameterHolder holder) {
        if (isReady()) {
            service.setVellaNixParamOnVellaNixManagerWrapper(holder.toServiceParameter());
        }
    }

    static protected synchronized void setVellaNixParamEx(VellaNixParamEx params) throws RemoteException {
        if (isReady()) {
            service.setVellaNixParamEXOnVellaNixManagerWrapper(params.toSensorParam());
        }
    }

    static protected synchronized int unregisterListener(VellaNixCallback callback, int sensorType) {
        // Does not create the maps, so an earlier setContext or registerListener is required.
        if (callback == null) return -1;
        String cbHash = callback.toString();
        ((HashMap) listenerMaps.get(sensorType)).remove(cbHash);
        if (!isReady()) return -1;
        return service.unregisterVellaNixListenerOnVellaNixManagerWrapper(cbHash, sensorType);
    }
}
