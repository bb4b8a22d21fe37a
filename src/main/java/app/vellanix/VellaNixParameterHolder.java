/*
 * Picks a storage delegate once, from the cached device type, and routes every getter and setter
 * to it. For None no delegate is created, so the holder is usable only when a type was detected.
 * toServiceParameter copies type, on/off and value into a new VellaNixParam for the system
 * service.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopa.systemservice.VellaNixParam;
import jp.co.welrirel.android.emopar.library.VellaNixParameterWrapper;
import jp.co.welrirel.android.vellanix.VellaNixParameter;

public class VellaNixParameterHolder {

    private InternalParameter delegate;

    public VellaNixParameterHolder(Context context) {
        VellaNixTypeDetector.VellaNixType vellaNixType = VellaNixTypeDetector.getVellaNixType(context);
        if (vellaNixType == VellaNixTypeDetector.VellaNixType.Internal) {
            delegate = new InternalParameter(context);
        } else if (vellaNixType == VellaNixTypeDetector.VellaNixType.External) {
            delegate = new ExternalParameter(context);
        } else if (vellaNixType == VellaNixTypeDetector.VellaNixType.SystemService) {
            delegate = new SystemServiceParameter(context);
        }
    }

    public VellaNixParameter getVellaNixParameter() {
        // Works for External and SystemService, whose delegates store a VellaNixParameter. For
        // Internal this cast throws ClassCastException.
        return (VellaNixParameter) delegate.getParameter();
    }

    /**
     * Valid only for Internal, which stores a VellaNixParameterWrapper.
     */
    public VellaNixParameterWrapper getVellaNixParameterWrapper() {
        return (VellaNixParameterWrapper) delegate.getParameter();
    }

    public int getOnoff() {
        return delegate.getOnoff();
    }

    public VellaNixParam toServiceParameter() {
        VellaNixParam vellaNixParam = new VellaNixParam();
        // Reads through the delegate, so subclass overrides supply the values from whichever
        // object backs them.
        vellaNixParam.type = delegate.getType();
        vellaNixParam.onoff = delegate.getOnoff();
        vellaNixParam.value = delegate.getValue();
        return vellaNixParam;
    }

    public int getValue() {
        return delegate.getValue();
    }

    public void setOnoff(int onoff) {
        delegate.setOnoff(onoff);
    }

    public void setType(int type) {
        delegate.setType(type);
    }

    public void setValue(int value) {
        delegate.setValue(value);
    }
}
