/*
 * Backs a VellaNixReading with the service's SensorSettings, overriding every accessor so the base
 * wrapper is never used. The registry stubs receive readings in this form and pass them straight
 * to the two-argument VellaNixReading constructor.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopa.systemservice.SensorSettings;

public class SystemServiceVellaNixAccessor extends VellaNixAccessor {
    /**
     * Left without an initializer, because field initializers run after the super constructor and
     * would discard what createInfo or setInfo stored.
     */
    private SensorSettings info;

    SystemServiceVellaNixAccessor(Context context) {
        super(context);
    }

    SystemServiceVellaNixAccessor(Context context, Object obj) {
        super(context, obj);
    }

    @Override
    protected int[] getAccuracy() {
        return this.info.accuracy;
    }

    @Override
    protected int getType() {
        return this.info.type;
    }

    @Override
    protected int getValue() {
        return this.info.value;
    }

    @Override
    protected float[] getXyz() {
        return this.info.xyz;
    }

    @Override
    protected void createInfo() {
        this.info = new SensorSettings();
    }

    @Override
    protected void setAccuracyAt(int i, int accuracy) {
        // Writes into the existing accuracy array, so i must be within its length.
        this.info.accuracy[i] = accuracy;
    }

    @Override
    protected void setAccuracy(int[] accuracy) {
        this.info.accuracy = accuracy;
    }

    @Override
    protected void setTimestamp(long timestamp) {
        this.info.timestamp = timestamp;
    }

    @Override
    protected void setType(int type) {
        this.info.type = type;
    }

    @Override
    protected void setValue(int value) {
        this.info.value = value;
    }

    @Override
    protected void setXyz(float[] xyz) {
        this.info.xyz = xyz;
    }

    @Override
    protected void setInfo(Object obj) {
        // Throws ClassCastException unless obj is a SensorSettings.
        this.info = (SensorSettings) obj;
    }
}
