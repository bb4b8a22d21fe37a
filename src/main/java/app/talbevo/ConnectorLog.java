/*
 * Static helpers that log through Logger2 with the tag prefixed, so tag "Mic" becomes
 * "Connector_Mic".
 */
package app.talbevo;

import app.device2.Logger2;

public abstract class ConnectorLog {
    public static void logInfo(String tag, String message) {
        Logger2.info("Connector_" + tag, message);
    }

    public static void logError(String tag, String message) {
        Logger2.error("Connector_" + tag, message);
    }
}
