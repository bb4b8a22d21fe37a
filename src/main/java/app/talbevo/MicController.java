/*
 * Sends microphone on and off requests to the RECORDD endpoint of a SocketDConnector and collects
 * the replies. Each request returns the connector's non-negative id, or -1 when there is no
 * connector or the send fails. handleResult records each reply's id and result, then wakes any
 * threads waiting on this instance.
 */
package app.talbevo;

import app.connector.SocketDConnector;

import app.device2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class MicController {
    private SocketDConnector connector;
    private List results = new ArrayList();

    public MicController(SocketDConnector connector) {
        this.connector = connector;
    }

    /**
     * Code 81 disables the microphone and 82 enables it; both requests go out with no body.
     */
    public int disableMic() {
        Logger2.info("Connector", "disableMic");
        if (this.connector == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }
        int id = this.connector.sendEmpty("RECORDD", SocketDConnector.TYPE_CONNECT, 81);
        if (id >= 0) {
            return id;
        }
        Logger2.error("Connector", "micModeChange error");
        return -1;
    }

    public int enableMic() {
        Logger2.info("Connector", "enableMic");
        if (this.connector == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }
        int id = this.connector.sendEmpty("RECORDD", SocketDConnector.TYPE_CONNECT, 82);
        if (id >= 0) {
            return id;
        }
        Logger2.error("Connector", "enableMic error");
        return -1;
    }

    public void handleResult(byte[] body) {
        Json json = new Json(new String(body));
        // A missing id or result field is stored as -1 by Json.getInt.
        this.results.add(new MicResult(json.getInt("id"), json.getInt("result")));
        synchronized (this) {
            notifyAll();
        }
    }

    private class MicResult {
        private int id;
        private int resultCode;

        MicResult(int id, int resultCode) {
            this.id = id;
            this.resultCode = resultCode;
        }
    }
}
