package jp.co.welrirel.android.environment.catcher.handset.putdown;

/**
 * The NFP edition's handsets lie less flat: the default check with a margin of 30 degrees.
 */
public class NfpAngleChecker extends DefaultAngleChecker {
    public NfpAngleChecker() {
        super(30);
    }
}
