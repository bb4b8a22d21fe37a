/*
 * Keeps the on/off flag, type and value in a VellaNixParameter. The base constructor calls
 * createParameter, so the override below fills the field before any accessor can run.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.vellanix.VellaNixParameter;

/**
 * Backs the holder with a VellaNixParameter. The inherited wrapper field is never created, so
 * every accessor must be overridden here.
 */
public class ExternalParameter extends InternalParameter {

    /**
     * Set during super(context). It must stay without an initializer, because an initializer would
     * run after super() returns and replace that object.
     */
    private VellaNixParameter parameter;

    ExternalParameter(Context context){
        super(context);
    }

    @Override
    protected int getOnoff() {
        return parameter.onoff;
    }

    @Override
    public Object getParameter() {
        return parameter;
    }

    @Override
    protected int getType() {
        return parameter.type;
    }

    @Override
    protected int getValue() {
        return parameter.value;
    }

    @Override
    protected void createParameter() {
        parameter = new VellaNixParameter();
    }

    @Override
    protected void setOnoff(int onoff) {
        parameter.onoff = onoff;
    }

    @Override
    protected void setType(int type) {
        parameter.type = type;
    }

    @Override
    protected void setValue(int value) {
        parameter.value = value;
    }
}
