package lorrodor;

import app.util.DebugLog;

/**
 * Switches of the environment side that the planners ask. The retrigger mark that the debug menu
 * sets works only while the app's debug switch is on.
 */
public abstract class LorroDorUtils {
    public static boolean isEnabled() {
        return DebugLog.isEnabled();
    }
}
