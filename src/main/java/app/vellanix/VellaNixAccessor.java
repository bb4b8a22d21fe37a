/*
 * Gives VellaNixReading one set of getters and setters over whichever info object backs it; this
 * class stores a VellaNixInfoWrapper and subclasses swap in their own type. The constructors call
 * the overridable createInfo or setInfo, so a subclass's version runs before that subclass's own
 * fields are initialized.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopar.library.VellaNixInfoWrapper;

/**
 * Default accessor over VellaNixInfoWrapper. Subclasses override every method to use their own
 * type instead.
 */
public class VellaNixAccessor {
    protected Context context;
    private VellaNixInfoWrapper wrapper;

    VellaNixAccessor(Context context) {
        this.context = context;
        createInfo();
    }

    VellaNixAccessor(Context context, Object obj) {
        this.context = context;
        setInfo(obj);
    }

    protected int[] getAccuracy() {
        return wrapper.accuracy;
    }

    protected int getType() {
        return wrapper.type;
    }

    protected int getValue() {
        return wrapper.value;
    }

    protected float[] getXyz() {
        return wrapper.xyz;
    }

    protected void createInfo() {
        wrapper = new VellaNixInfoWrapper();
    }

    protected void setAccuracyAt(int i, int accuracy) {
        // Writes into the existing accuracy array, so i must be within its length.
        wrapper.accuracy[i] = accuracy;
    }

    protected void setAccuracy(int[] accuracy) {
        wrapper.accuracy = accuracy;
    }

    protected void setTimestamp(long timestamp) {
        wrapper.timestamp = timestamp;
    }

    protected void setType(int type) {
        wrapper.type = type;
    }

    protected void setValue(int value) {
        wrapper.value = value;
    }

    protected void setXyz(float[] xyz) {
        wrapper.xyz = xyz;
    }

    /**
     * obj must be a VellaNixInfoWrapper, or the cast throws.
     */
    protected void setInfo(Object obj) {
        wrapper = (VellaNixInfoWrapper) obj;
    }
}
