/*
 * Answers fixed build-mode queries: production mode is reported on and test mode off.
 */
package app.device2;

public abstract class ProductFlags {

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isProductionMode() {
        return true;
    }
}
