/*
 * Stores a connector and speaker name at construction. Whatever its arguments, onSpeakerInfo logs
 * one fixed error message under the "Connector" tag through Logger2.
 */
package app.speaker;

import app.device2.Logger2;

import app.connector.SocketDConnector;

public class SpeakerInfoListener {
    private SocketDConnector connector;
    private String speakerName;
    public SpeakerInfoListener(SocketDConnector connector, String speakerName) {
        this.connector = connector;
        this.speakerName = speakerName;
    }
    public void onSpeakerInfo(int speakerInfoType, byte[] speakerInfoData) {
        Logger2.error("Connector", "SpeakerInfoListener is null");
    }
}
