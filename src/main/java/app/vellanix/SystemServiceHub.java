/*
 * Serves sensor-hub requests for the system-service device type in two ways. Listener
 * registration, unregistration and both parameter setters pass straight to static
 * LegacyVellaNixRegistry methods, and initManager hands the context to that registry. The two read
 * methods instead fetch IEmopaSystemService from SystemServiceManager, let it fill a fresh object
 * in place, and convert that object with the context into the app-side type.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopa.systemservice.VellaNixParam;
import jp.co.welrirel.android.emopa.systemservice.SensorSettings;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * Sensor hub access through the Emopa system service.
 */
public class SystemServiceHub extends VellaNixManagerBase {

    SystemServiceHub(Context context){
        super(context);
        this.context = context;
    }

    @Override
    protected void initManager(Context context) {
        LegacyVellaNixRegistry.setContext(context);
    }

    @Override
    public int registerListener(VellaNixCallback callback, int sensorType, long sampleRate, long batchLimit) {
        return LegacyVellaNixRegistry.registerListener(callback, sensorType, sampleRate, batchLimit);
    }

    @Override
    public void setVellaNixParam(VellaNixParameterHolder param) {
        LegacyVellaNixRegistry.setVellaNixParam(param);
    }

    @Override
    public void setVellaNixParamEx(VellaNixParamEx paramEx) throws RemoteException {
        LegacyVellaNixRegistry.setVellaNixParamEx(paramEx);
    }

    @Override
    public int unregisterListener(VellaNixCallback callback, int sensorType) {
        return LegacyVellaNixRegistry.unregisterListener(callback, sensorType);
    }

    @Override
    public VellaNixReading getVellaNixInfo(int sensorType){
        // Created before the service lookup, so there is always an object to convert.
        SensorSettings sensorSetting = new SensorSettings();
        IEmopaSystemService service = SystemServiceManager.getService();
        if(service != null){
            // Fills sensorSetting in place; the reading is taken from that object, not from a
            // return value.
            service.getVellaNixInfoOnVellaNixManagerWrapper(sensorType, sensorSetting);
        }
        // Converted even when no service was found, giving a reading built from the unfilled
        // object rather than null.
        return sensorSetting.toReading(context);
    }

    /**
     * Same pattern as getVellaNixInfo: a missing service yields the conversion of an unfilled
     * VellaNixParam instead of null.
     */
    @Override
    public VellaNixParameterHolder getVellaNixParam(int sensorType) throws RemoteException {
        VellaNixParam vellaNixParam = new VellaNixParam();
        IEmopaSystemService service = SystemServiceManager.getService();
        if (service != null) {
            // Fills vellaNixParam in place, like the sensor-settings query above.
            service.getVellaNixParamOnVellaNixManagerWrapper(sensorType, vellaNixParam);
        }
        return vellaNixParam.toParameterHolder(context);
    }
}
