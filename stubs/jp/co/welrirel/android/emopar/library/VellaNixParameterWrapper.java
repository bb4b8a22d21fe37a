package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the parameter holder of the phone maker's sensor-hub library, which this device
 * does not have: the fields that the app reads and writes.
 */
public class VellaNixParameterWrapper {
    public int type;
    public int onoff;
    public int value;
}
