/*
 * Backs the parameter holder for the system-service device type with a VellaNixParameter object.
 * The base constructor calls createParameter, so the field is filled before any getter or setter
 * runs.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.vellanix.VellaNixParameter;

/**
 * Backs the holder with a VellaNixParameter for the SystemService type. The inherited wrapper
 * field stays null, so all accessors are overridden.
 */
public class SystemServiceParameter extends InternalParameter {

    /**
     * Written during super(context). Adding an initializer here would overwrite that object after
     * the base constructor returns.
     */
    private VellaNixParameter parameter;

    SystemServiceParameter(Context context){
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
