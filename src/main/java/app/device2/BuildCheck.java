/*
 * Constant feature switches: isEnabled always returns true, isDisabled always false.
 */
package app.device2;

public abstract class BuildCheck {
    public static boolean isEnabled() {
        return true;
    }
    public static boolean isDisabled() {
        return false;
    }
}
