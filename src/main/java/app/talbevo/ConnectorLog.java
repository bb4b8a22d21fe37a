package app.talbevo;

import app.device2.Logger2;

/**
 * "Foo" is logged under the tag "Connector_Foo".
 */
public abstract class ConnectorLog {
    public static void logInfo(String tag, String str) {
        Logger2.info("Connector_" + tag, str);
    }

    public static void logError(String tag, String str) {
        Logger2.error("Connector_" + tag, str);
    }
}
