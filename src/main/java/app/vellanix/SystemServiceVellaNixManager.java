/*
 * Reads of sensor info and parameters query the system service on each call, while listeners and
 * parameter writes go through static VellaNixRegistry state, so every instance sees the same
 * registrations. initManager primes that registry with the context while the base constructor
 * runs.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopa.systemservice.VellaNixParam;
import jp.co.welrirel.android.emopa.systemservice.SensorSettings;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * Routes calls through the service's V2 wrapper methods and the shared VellaNixRegistry.
 */
public class SystemServiceVellaNixManager extends VellaNixManagerBase {

    SystemServiceVellaNixManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public VellaNixReading getVellaNixInfo(int sensorType) {
        // The service fills this object; with no service it stays default-constructed and is still
        // converted to a reading.
        SensorSettings settings = new SensorSettings();

        IEmopaSystemService service = SystemServiceManager.getService();

        if (service != null) {
            service.getVellaNixInfoOnVellaNixManager2Wrapper(sensorType, settings);
        }
        return settings.toReading(context);
    }

    @Override
    public VellaNixParameterHolder getVellaNixParam(int paramType) throws RemoteException {
        // With no service the default VellaNixParam is converted and returned.
        VellaNixParam param = new VellaNixParam();

        IEmopaSystemService service = SystemServiceManager.getService();

        if (service != null) {
            service.getVellaNixParamOnVellaNixManager2Wrapper(paramType, param);
        }
        return param.toParameterHolder(context);
    }

    @Override
    protected void initManager(Context context) {
        // Runs from the base constructor, before this class's constructor body, and registers the
        // registry's stub with the service.
        VellaNixRegistry.setContext(context);
    }

    @Override
    public int registerListener(VellaNixCallback callback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        // Returns the service's result, or -1 for a null callback or when the service or stub is
        // unavailable.
        return VellaNixRegistry.registerListener(callback, sensorType, samplingPeriodUs, maxReportLatencyUs);
    }

    @Override
    public void setVellaNixParam(VellaNixParameterHolder vellaNixParam) {
        VellaNixRegistry.setVellaNixParam(vellaNixParam);
    }

    @Override
    public void setVellaNixParamEx(VellaNixParamEx vellaNixParamEx) throws RemoteException {
        VellaNixRegistry.setVellaNixParamEx(vellaNixParamEx);
    }

    @Override
    public int unregisterListener(VellaNixCallback callback, int sensorType) {
        return VellaNixRegistry.unregisterListener(callback, sensorType);
    }
}
