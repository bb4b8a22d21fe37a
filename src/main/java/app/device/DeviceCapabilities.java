/*
 * Gives each feature question its own name, but every method returns the single inherited
 * isSupported result, so all thirteen answer alike on a given device.
 */
package app.device;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * DeviceCapability under the name most callers use. The device has one capability check,
 * isSupported; callers ask it under the names below.
 */
public abstract class DeviceCapabilities extends DeviceCapability {

    /**
     * To make one feature answer differently, its method here must stop delegating; changing
     * isSupported changes all thirteen together.
     */
    public static boolean isAddressBookSupported() {
        return isSupported();
    }

    public static boolean isPrimaryDevice() {
        return isSupported();
    }

    /**
     * isPrimaryDevice and this method return the same value, so on one device both are true or
     * both are false.
     */
    public static boolean isOtherDevice() {
        return isSupported();
    }

    public static boolean isOtherNewsAvailable() {
        return isSupported();
    }

    public static boolean isKeywordRelationAvailable() {
        return isSupported();
    }

    public static boolean isEnabled() {
        return isSupported();
    }

    public static boolean isSotoparEnabled() {
        return isSupported();
    }

    public static boolean isAvailable() {
        return isSupported();
    }

    public static boolean supportsScreenOff() {
        return isSupported();
    }

    public static boolean isScreenOffRequired() {
        return isSupported();
    }

    public static boolean isSpeechEnabled() {
        return isSupported();
    }

    public static boolean isProactiveTalkSupported() {
        return isSupported();
    }

    public static boolean isStepReactionSupported() {
        return isSupported();
    }
}
