package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.vellanix.VellaNixParameter;

/**
 * Backs the holder with a VellaNixParameter. The inherited wrapper field is never created, so
 * every accessor must be overridden here.
 */
public class ExternalParameter extends InternalParameter {

    /**
     * Must stay without an initializer. It is set from the superclass constructor, and an
     * initializer would reset it afterwards.
     */
    private VellaNixParameter parameter2;

    ExternalParameter(Context context){
        super(context);
    }

    @Override
    protected int getOnoff() {
        return parameter2.onoff;
    }

    @Override
    public Object getParameter() {
        return parameter2;
    }

    @Override
    protected int getType() {
        return parameter2.type;
    }

    @Override
    protected int getValue() {
        return parameter2.value;
    }

    @Override
    protected void createParameter() {
        parameter2 = new VellaNixParameter();
    }

    @Override
    protected void setOnoff(int onoff) {
        parameter2.onoff = onoff;
    }

    @Override
    protected void setType(int type) {
        parameter2.type = type;
    }

    @Override
    protected void setValue(int value) {
        parameter2.value = value;
    }
}
