/*
 * Holds a sensor parameter's type, on/off flag and value in a library wrapper object behind
 * protected getters and setters. Subclasses override the whole set, including createParameter, to
 * store them in another object.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopar.library.VellaNixParameterWrapper;

public class InternalParameter {

    protected Context context;
    private VellaNixParameterWrapper parameter;

    public InternalParameter(Context context){
        this.context = context;
        // Dispatches to a subclass override, which runs before that subclass's own field
        // initializers and constructor body.
        createParameter();
    }

    public Object getParameter() {
        return parameter;
    }

    protected int getType() {
        return parameter.type;
    }

    protected int getOnoff() {
        return parameter.onoff;
    }

    protected int getValue() {
        return parameter.value;
    }

    protected void setType(int type) {
        parameter.type = type;
    }

    protected void setOnoff(int onoff) {
        parameter.onoff = onoff;
    }

    protected void setValue(int value) {
        parameter.value = value;
    }

    protected void createParameter(){
        parameter = new VellaNixParameterWrapper();
    }
}
