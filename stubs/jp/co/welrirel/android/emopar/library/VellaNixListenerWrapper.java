package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the listener of the phone maker's sensor-hub library, which this device does not
 * have.
 */
public abstract class VellaNixListenerWrapper {
    public abstract void onVellaNixChanged(VellaNixInfoWrapper vellaNixInfo);
}
