/*
 * Used when no backend is detected: listener and parameter calls throw RemoteException, while
 * getVellaNixInfo, getVellaNixParam and setVellaNixParamEx come unchanged from
 * VellaNixManagerBase.
 */
package app.vellanix;

import android.content.Context;
import android.os.RemoteException;

public class UnsupportedVellaNixManager extends VellaNixManagerBase {
    // Throws a RemoteException without declaring it
    private static RuntimeException dead() {
        // Inferring T as RuntimeException makes the compiler treat the throw as unchecked, so the
        // checked RemoteException leaves methods that do not declare it.
        return UnsupportedVellaNixManager.<RuntimeException>rethrow(new RemoteException());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type only lets callers write throw dead() so
        // the compiler sees each method end.
        throw (T) thrown;
    }

    UnsupportedVellaNixManager(Context context) {
        super(context);
    }

    /**
     * Left empty, so the base wrapper and listener stay null.
     */
    @Override
    protected void initManager(Context context) {
    }

    @Override
    public int registerListener(VellaNixCallback vellaNixCallback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        throw dead();
    }

    @Override
    public void setVellaNixParam(VellaNixParameterHolder vellaNixParam) {
        throw dead();
    }

    @Override
    public int unregisterListener(VellaNixCallback vellaNixCallback, int sensorType) {
        throw dead();
    }
}
