package jp.co.welrirel.android.systemwrapper;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Device checks under the name some callers use. Like EditionUtility, a check that takes a context
 * asks the package manager for a system feature, and one without a context reads the device's
 * properties.
 */
public abstract class DeviceType {
    private static final List makerManufacturers = Arrays.asList("SHARP", "KXU", "JWT", "MZW");

    /**
     * THREE_ILLUMINATION is a device with the three-light illumination that TriLedEffector drives.
     */
    public enum Model {
        THREE_ILLUMINATION,
        STANDARD
    }

    public static boolean isNfp(Context context) {
        return EditionUtility.isNfpEdition(context);
    }

    /**
     * The three-light model declares the maker's illumination feature, as the lite editions are
     * told apart by the flashlight feature.
     */
    public static Model getModel(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                "jp.co.welrirel.android.hardware.illumination")) {
            return Model.THREE_ILLUMINATION;
        }
        return Model.STANDARD;
    }

    /**
     * True on a phone of another manufacturer than the maker's (the list ScreenOffAction uses),
     * where nothing reports a stay without movement, so HomeCatcher sets its own 2 h alarm.
     */
    public static boolean nss() {
        return !makerManufacturers.contains(SystemPropertyReader.getString("ro.product.manufacturer"));
    }
}
