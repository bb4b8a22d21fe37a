package jp.co.welrirel.android.vellanix;

/**
 * Stand-in for the listener of the maker's sensor-hub app library, which this device does not
 * have.
 */
public interface VellaNixListener {
}
