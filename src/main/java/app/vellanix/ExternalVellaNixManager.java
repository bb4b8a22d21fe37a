/*
 * Serves readings and listener registration through the VellaNixManagerApp service fetched in
 * initManager, wrapping each returned VellaNixInfo in a VellaNixReading. Only one callback is
 * tracked at a time, in the inherited field.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.vellanix.VellaNixInfo;
import jp.co.welrirel.android.vellanix.VellaNixListener;
import jp.co.welrirel.android.vellanix.VellaNixManagerApp;

/**
 * getVellaNixParam and setVellaNixParamEx fall through to the base, which returns null and logs
 * a line respectively.
 */
public class ExternalVellaNixManager extends VellaNixManagerBase {
    /**
     * Both are assigned by initManager while the base constructor runs; having no initializers,
     * they keep those values.
     */
    private VellaNixManagerApp manager;
    private VellaNixListener listener;

    ExternalVellaNixManager(Context context) {
        super(context);
    }

    @Override
    public VellaNixReading getVellaNixInfo(int sensorType) {
        VellaNixInfo vellaNixInfo = this.manager.getVellaNixInfo(sensorType);
        // VellaNixReading casts this object according to VellaNixTypeDetector, so it succeeds only
        // when that detection picks the External accessor.
        return new VellaNixReading(this.context, vellaNixInfo);
    }

    @Override
    protected void initManager(Context context) {
        this.manager = VellaNixManagerApp.getService(context);
        listener = new VellaNixListener() {
        };
    }

    @Override
    public int registerListener(VellaNixCallback callback, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        // A later registration replaces the stored callback for every sensor type, and
        // unregisterListener clears it whatever callback is passed.
        this.callback = callback;
        return this.manager.registerVellaNixListener(this.listener, sensorType, samplingPeriodUs, maxReportLatencyUs);
    }

    @Override
    public void setVellaNixParam(VellaNixParameterHolder vellaNixParam) {
        this.manager.setVellaNixParam(vellaNixParam.getVellaNixParameter());
    }

    @Override
    public int unregisterListener(VellaNixCallback callback, int sensorType) {
        this.callback = null;
        return this.manager.unregisterVellaNixListener(this.listener, sensorType);
    }
}
