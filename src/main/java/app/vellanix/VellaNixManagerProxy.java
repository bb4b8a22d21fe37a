/*
 * Picks a manager once at construction from the detected backend and forwards each facade method
 * to it: readSensorData registers a listener, readSensorValue unregisters one, and setParam and
 * applyParam set the two kinds of parameters.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

public class VellaNixManagerProxy extends VellaNixFacade {
    private final VellaNixManagerBase delegate;

    public VellaNixManagerProxy(Context context) {
        super(context);
        // SystemServiceV2 gets the system-service manager; None gets the manager whose listener
        // and parameter calls throw.
        if (VellaNixDetector.getInstance() == VellaNixDetector.Backend.SystemServiceV2) {
            this.delegate = new SystemServiceVellaNixManager(context);
        } else {
            this.delegate = new UnsupportedVellaNixManager(context);
        }
    }

    public static boolean isVellaNixAvailable(Context context) {
        try {
            // With two backends this is true only for SystemServiceV2; a NoClassDefFoundError,
            // raised when the detector's classes cannot be linked, counts as unavailable.
            return VellaNixDetector.getInstance() != VellaNixDetector.Backend.None;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public VellaNixReading getVellaNixInfo(int sensorType) {
        return this.delegate.getVellaNixInfo(sensorType);
    }

    @Override
    public VellaNixParameterHolder getVellaNixParam(int paramType) throws RemoteException {
        return this.delegate.getVellaNixParam(paramType);
    }

    @Override
    public int readSensorData(VellaNixCallback callback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        return this.delegate.registerListener(callback, sensorType, samplingPeriodUs, maxReportLatencyUs);
    }

    @Override
    public void setParam(VellaNixParameterHolder param) {
        this.delegate.setVellaNixParam(param);
    }

    @Override
    public void applyParam(VellaNixParamEx params) throws RemoteException {
        this.delegate.setVellaNixParamEx(params);
    }

    @Override
    public int readSensorValue(VellaNixCallback callback, int sensorType) {
        return this.delegate.unregisterListener(callback, sensorType);
    }
}
