/*
 * Holds one static production flag, true by default, that every caller shares and that
 * ApiEndpoints reads.
 */
package app.interests;

abstract public class EnvConfig {
    protected static boolean production = true;

    public static boolean getProduction() {
        return production;
    }

    public static void setProduction(boolean bool) {
        production = bool;
    }
}
