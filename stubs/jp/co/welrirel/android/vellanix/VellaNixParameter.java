package jp.co.welrirel.android.vellanix;

/**
 * Stand-in for the parameter holder of the maker's sensor-hub app library, which this device does
 * not have: the fields that the app reads and writes.
 */
public class VellaNixParameter {
    public int type;
    public int onoff;
    public int value;
}
