/*
 * Defines the manager contract and a default implementation over VellaNixManagerWrapper. The
 * constructor stores the context and then calls the overridable initManager, which subclasses use
 * to set up their own backend, assigning their fields before their own constructor bodies run. A
 * single callback field serves all sensor types, so a new registration replaces the previous one.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopar.library.VellaNixInfoWrapper;
import jp.co.welrirel.android.emopar.library.VellaNixListenerWrapper;
import jp.co.welrirel.android.emopar.library.VellaNixManagerWrapper;
import jp.co.welrirel.android.vellanix.VellaNixInfo;
import jp.co.welrirel.android.vellanix.VellaNixManager;
import jp.co.welrirel.android.systemwrapper.DebugLog;

/**
 * Default manager over VellaNixManagerWrapper. Subclasses replace initManager and the methods
 * that touch its fields.
 */
public class VellaNixManagerBase {
    private VellaNixListenerWrapper listener;
    protected VellaNixCallback callback;
    protected Context context;
    private VellaNixManagerWrapper wrapper;

    VellaNixManagerBase(Context context) {
        this.context = context;
        initManager(context);
    }

    public VellaNixReading getVellaNixInfo(int sensorType) {
        // Reads through VellaNixManager rather than the wrapper, then copies each field into a new
        // reading, which picks its own accessor through VellaNixTypeDetector.
        VellaNixInfo vellaNixInfo = VellaNixManager.getService(this.context).getVellaNixInfo(sensorType);
        VellaNixReading vellaNixReading = new VellaNixReading(this.context);
        vellaNixReading.setAccuracy(vellaNixInfo.accuracy);
        vellaNixReading.setTimestamp(vellaNixInfo.timestamp);
        vellaNixReading.setType(vellaNixInfo.type);
        vellaNixReading.setValue(vellaNixInfo.value);
        vellaNixReading.setXyz(vellaNixInfo.xyz);
        return vellaNixReading;
    }

    public VellaNixParameterHolder getVellaNixParam(int paramType) throws RemoteException {
        // The default reports no parameters and returns null.
        return null;
    }

    protected void initManager(Context context) {
        wrapper = new VellaNixManagerWrapper(context);
        listener = new VellaNixListenerWrapper() {
            // Each change from the wrapper becomes a reading passed to the current callback field,
            // so the last registered callback gets events for every sensor type.
            public void onVellaNixChanged(VellaNixInfoWrapper vellaNixInfo) {
                VellaNixReading vellaNixReading = new VellaNixReading(VellaNixManagerBase.this.context, vellaNixInfo);
                VellaNixManagerBase.this.callback.onVellaNixChanged(vellaNixReading);
            }
        };
    }

    public int registerListener(VellaNixCallback callback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        this.callback = callback;
        return wrapper.registerVellaNixListener(listener, sensorType, samplingPeriodUs, maxReportLatencyUs);
    }

    public void setVellaNixParam(VellaNixParameterHolder vellaNixParam) {
        wrapper.setVellaNixParam(vellaNixParam.getVellaNixParameterWrapper());
    }

    public void setVellaNixParamEx(VellaNixParamEx vellaNixParamEx) throws RemoteException {
        DebugLog.logDebug("VellaNixManagerInternal", "NOT SUPPORTED(setVellaNixParamEX)");
    }

    public int unregisterListener(VellaNixCallback callback, int sensorType) {
        // Clears the callback whichever callback is passed.
        this.callback = null;
        return wrapper.unregisterVellaNixListener(listener, sensorType);
    }
}
