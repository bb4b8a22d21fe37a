package flag;

/**
 * Whether the TV recommend download is active; the catcher clears it when a download ends.
 */
public class ActiveFlag {
    private static boolean enabled = false;

    public static synchronized void setEnabled(boolean enabled) {
        ActiveFlag.enabled = enabled;
    }
}
