package jp.co.welrirel.android.vellanix;

/**
 * Stand-in for the reading holder of the maker's sensor-hub app library, which this device does
 * not have: the fields that the app reads and writes.
 */
public class VellaNixInfo {
    public int type;
    public int value;
    public int[] accuracy = new int[3];
    public float[] xyz = new float[3];
    public long timestamp;
}
