package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the reading holder of the phone maker's sensor-hub library, which this device
 * does not have: the fields that the app reads and writes.
 */
public class VellaNixInfoWrapper {
    public int type;
    public int value;
    public int[] accuracy = new int[3];
    public float[] xyz = new float[3];
    public long timestamp;
}
