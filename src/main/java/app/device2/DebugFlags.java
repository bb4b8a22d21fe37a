/*
 * Answers fixed build-mode queries: test mode is reported on and production mode off.
 */
package app.device2;

public abstract class DebugFlags {
    public static boolean isTestMode() {
        return true;
    }

    public static boolean isProductionMode() {
        return false;
    }
}
