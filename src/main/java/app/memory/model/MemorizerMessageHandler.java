/*
 * Handles incoming connector messages by numeric type. Types 98, 99 and 131 carry JSON results
 * that are parsed and logged. Type 114 makes it send the received JSON back out as type 115
 * through the shared connector. Any other type falls through the switch and is ignored.
 */
package app.memory.model;

import java.util.List;

import app.talbevo.ConnectorLog;
import app.talbevo.Json;

import app.connector.SocketDConnector;

public class MemorizerMessageHandler {
    private static final String TAG = "UseMemorizer";

    private SocketDConnector connection;

    public MemorizerMessageHandler(SocketDConnector connection) {
        this.connection = connection;
    }

    public void handleMessage(int type, byte[] payload) {
        switch (type) {
            case 98: {
                // new String(byte[]) decodes with the platform default charset.
                Json json = new Json(new String(payload));
                String appName = json.getString("appName");
                int result = json.getInt("result");

                ConnectorLog.logInfo(TAG, "MEMORIZER_CLEAR_MEMORY_RES:" + appName + ":" + result);
                break;
            }

            case 99: {
                Json json = new Json(new String(payload));
                List<String> appNames = json.getStringList("appNames");
                int result = json.getInt("result");
                // Only the count of app names is logged, not the names themselves.
                ConnectorLog.logInfo(TAG, "MEMORIZER_CLEAR_OTHER_MEMORY_RES:" + appNames.size() + ":" + result);
                break;
            }

            case 131: {
                Json json = new Json(new String(payload));
                String id = json.getString("id");
                int result = json.getInt("result");
                ConnectorLog.logInfo(TAG, "MEMORIZER_REMOVE_RES:" + id + ":" + result);
                break;
            }

            case 114: {
                ConnectorLog.logInfo(TAG, "onReceive : AUTHENTICATION_GET_IND");
                ConnectorLog.logInfo(TAG, "onReceive : AddAuthenticationListener null");

                Json json = new Json(new String(payload));
                // Re-serializes the parsed payload and sends it to the named target as a
                // connect-type message; a negative return is the failure signal, and nothing is
                // retried.
                int len = connection.sendBytes("HVMLANNOUNCER",
                        SocketDConnector.TYPE_CONNECT,
                        115,
                        json.toJsonString().getBytes());
                if (len < 0) {
                    ConnectorLog.logError(TAG, "connect is failed");
                }
                break;
            }
        }
    }
}
