package jp.co.welrirel.android.vellanix;

/**
 * Stand-in for the extended parameter holder of the maker's sensor-hub app library, which this
 * device does not have: a type and the 16 values that the system service's StatusBuffer carries.
 */
public class VellaNixParameterEX {
    public int type;
    public int[] value = new int[16];
}
