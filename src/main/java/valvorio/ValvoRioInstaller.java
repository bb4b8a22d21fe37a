package valvorio;

/**
 * Whether the voice platform's data is in place for the settings screen. Without the voice
 * platform (ValvoRioManager.isSupported) there is nothing to install.
 */
public abstract class ValvoRioInstaller {

    public static boolean isInstalled() {
        return !ValvoRioManager.isSupported();
    }
}
