package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.vellanix.VellaNixParameter;

/**
 * Backs the holder with a VellaNixParameter for the SystemService type. The inherited wrapper
 * field stays null, so all accessors are overridden.
 */
public class SystemServiceParameter extends InternalParameter {

    /**
     * Assigned from the superclass constructor, so it must not get an initializer.
     */
    private VellaNixParameter parameter3;

    SystemServiceParameter(Context context){
        super(context);
    }

    @Override
    protected int getOnoff() {
        return parameter3.onoff;
    }

    @Override
    public Object getParameter() {
        return parameter3;
    }

    @Override
    protected int getType() {
        return parameter3.type;
    }

    @Override
    protected int getValue() {
        return parameter3.value;
    }

    @Override
    protected void createParameter() {
        parameter3 = new VellaNixParameter();
    }

    @Override
    protected void setOnoff(int onoff) {
        parameter3.onoff = onoff;
    }

    @Override
    protected void setType(int type) {
        parameter3.type = type;
    }

    @Override
    protected void setValue(int value) {
        parameter3.value = value;
    }
}
