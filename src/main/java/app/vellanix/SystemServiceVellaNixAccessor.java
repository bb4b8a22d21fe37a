package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopa.systemservice.SensorSettings;

/**
 * Reads and writes a SensorSettings; the base wrapper stays null in this class.
 */
public class SystemServiceVellaNixAccessor extends VellaNixAccessor {
    /**
     * Assigned during super() through createInfo or setInfo. An initializer here would run
     * afterwards and overwrite the value.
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
    protected void setAccuracyAt(int i, int i2) {
        this.info.accuracy[i] = i2;
    }

    @Override
    protected void setAccuracy(int[] iArr) {
        this.info.accuracy = iArr;
    }

    @Override
    protected void setTimestamp(long j) {
        this.info.timestamp = j;
    }

    @Override
    protected void setType(int i) {
        this.info.type = i;
    }

    @Override
    protected void setValue(int i) {
        this.info.value = i;
    }

    @Override
    protected void setXyz(float[] fArr) {
        this.info.xyz = fArr;
    }

    @Override
    protected void setInfo(Object obj) {
        this.info = (SensorSettings) obj;
    }
}
