/*
 * Holds one sensor reading behind an accessor chosen from VellaNixTypeDetector's result, so the
 * same getters and setters work whatever object type the backend delivers. The public constructor
 * creates an empty object of the matching type; the package-private one wraps an object a backend
 * already returned.
 */
package app.vellanix;

import android.content.Context;

public class VellaNixReading {
    private VellaNixAccessor accessor;

    public VellaNixReading(Context context) {
        // Tested in the order Internal, External, then SystemService or a SystemServiceV2 backend,
        // calling the detector anew for each test. If none matches, accessor stays null, so a
        // reading should only be built where one of these holds.
        if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.Internal) {
            this.accessor = new VellaNixAccessor(context);
        } else if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.External) {
            this.accessor = new ExternalVellaNixAccessor(context);
        } else if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.SystemService ||
                VellaNixDetector.getInstance() == VellaNixDetector.Backend.SystemServiceV2) {
            this.accessor = new SystemServiceVellaNixAccessor(context);
        }
    }

    /**
     * obj must match the accessor chosen: VellaNixInfoWrapper, VellaNixInfo or SensorSettings
     * respectively.
     */
    VellaNixReading(Context context, Object obj) {
        // Uses the same order as the public constructor; an object of another class makes the
        // accessor's setInfo cast throw ClassCastException.
        if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.Internal) {
            this.accessor = new VellaNixAccessor(context, obj);
        } else if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.External) {
            this.accessor = new ExternalVellaNixAccessor(context, obj);
        } else if (VellaNixTypeDetector.getVellaNixType(context) == VellaNixTypeDetector.VellaNixType.SystemService ||
                VellaNixDetector.getInstance() == VellaNixDetector.Backend.SystemServiceV2) {
            this.accessor = new SystemServiceVellaNixAccessor(context, obj);
        }
    }

    /**
     * Every getter and setter delegates unchanged to the accessor; there is no getter for the
     * timestamp set below.
     */
    public int[] getAccuracy() {
        return this.accessor.getAccuracy();
    }

    public int getType() {
        return this.accessor.getType();
    }

    public int getValue() {
        return this.accessor.getValue();
    }

    public float[] getXyz() {
        return this.accessor.getXyz();
    }

    public void setAccuracyAt(int i, int accuracy) {
        this.accessor.setAccuracyAt(i, accuracy);
    }

    public void setAccuracy(int[] accuracy) {
        this.accessor.setAccuracy(accuracy);
    }

    public void setTimestamp(long timestamp) {
        this.accessor.setTimestamp(timestamp);
    }

    public void setType(int type) {
        this.accessor.setType(type);
    }

    public void setValue(int value) {
        this.accessor.setValue(value);
    }

    public void setXyz(float[] xyz) {
        this.accessor.setXyz(xyz);
    }
}
