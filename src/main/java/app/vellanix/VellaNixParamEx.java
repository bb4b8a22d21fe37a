/*
 * Collects a type and a fixed-length value array in a VellaNixParameterEX and copies both into a
 * StatusBuffer for the system service.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopa.systemservice.StatusBuffer;
import jp.co.welrirel.android.vellanix.VellaNixParameterEX;

public class VellaNixParamEx {

    protected Context context;
    private VellaNixParameterEX vellaNixParameterEx;

    public VellaNixParamEx(Context context) {
        this.context = context;
        initParameter();
    }

    public StatusBuffer toSensorParam() {
        StatusBuffer statusBuffer = new StatusBuffer();
        statusBuffer.type = vellaNixParameterEx.type;
        // Shares the array reference, so later setValues calls also change this buffer.
        statusBuffer.value = vellaNixParameterEx.value;
        return statusBuffer;
    }

    protected void initParameter() {
        vellaNixParameterEx = new VellaNixParameterEX();
    }

    public void setType(int type) {
        vellaNixParameterEx.type = type;
    }

    public void setValues(int[] values) {
        // Bounded by the target array's length: values must have at least that many elements, and
        // extra elements are ignored.
        for (int i = 0; i < vellaNixParameterEx.value.length; i++) {
            vellaNixParameterEx.value[i] = values[i];
        }
    }
}
