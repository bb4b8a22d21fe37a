/*
 * Reports the library version as a fixed string, the same number the manager's static initializer
 * logs.
 */
package jp.co.synonor.comm.ble;

public class TNTBLE {

    public static String getVersion() {
        return "2.5.4.1";
    }

}
