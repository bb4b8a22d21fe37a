package app.device;

import android.os.Build;

/**
 * The carrier a handset was sold by, read from its brand ("docomo", "KDDI", "SoftBank" on carrier
 * models, as EditionUtility reads "KDDI"); any other brand is an open-market model.
 */
public abstract class CarrierUtility {

    public enum Carrier {
        DOCOMO,
        KDDI,
        SOFTBANK,
        OPEN,
    }

    public static Carrier getCarrier() {
        String brand = Build.BRAND;
        if ("docomo".equalsIgnoreCase(brand)) {
            return Carrier.DOCOMO;
        } else if ("KDDI".equalsIgnoreCase(brand) || "au".equalsIgnoreCase(brand)) {
            return Carrier.KDDI;
        } else if ("SoftBank".equalsIgnoreCase(brand)) {
            return Carrier.SOFTBANK;
        }
        return Carrier.OPEN;
    }

    /** True on a model sold by a carrier. */
    public static boolean isCarrierModel() {
        return getCarrier() != Carrier.OPEN;
    }
}
