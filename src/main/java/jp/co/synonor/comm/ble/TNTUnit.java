package jp.co.synonor.comm.ble;

/**
 * Unit names for the values the scale reports. The unit code holds the flags of
 * TNTDeviceInformation: 1 metric, 2 pounds and inches, 4 stones and inches; with none of 2 and 4
 * set, metric units are given.
 */
final class TNTUnit {

    private TNTUnit() {
    }

    static String getWeightUnit(int unitCode) {
        if ((unitCode & 1) == 0 && (unitCode & 2) != 0) {
            return "lb";
        }
        if ((unitCode & 3) == 0 && (unitCode & 4) != 0) {
            return "st";
        }
        return "kg";
    }

    static String getLengthUnit(int unitCode) {
        return (unitCode & 1) == 0 && (unitCode & 6) != 0 ? "in" : "cm";
    }

    static String getRatioUnit(int unitCode) {
        return "%";
    }

    static String getEnergyUnit(int unitCode) {
        return "kcal";
    }

    static String getBurningFatUnit(int unitCode) {
        return "g";
    }

    static String getTimeUnit(int unitCode) {
        return "min";
    }

    static String getImpedanceUnit(int unitCode) {
        return "ohm";
    }
}
