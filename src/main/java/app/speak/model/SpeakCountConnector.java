/*
 * Sends speak-count requests as JSON over a SocketDConnector and turns the replies back into
 * SpeakCountItem objects. Every request carries the producer and goes to "HVMLANNOUNCER" as
 * TYPE_CONNECT, with the number 43 for clearing, 41 for exporting and 40 for importing. The send
 * methods return 0 when sendBytes yields a non-negative id, and -1 on a null connector or a failed
 * send. exportSpeakCount stores its listener, and handleReceivedData later passes the parsed list
 * to whichever listener is stored at that time.
 */
package app.speak.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.device2.Logger2;

import app.talbevo.Json;

import app.talbevo.ValvoRioConnector;

import app.connector.SocketDConnector;

public class SpeakCountConnector {

    private SocketDConnector connector;
    private String producer;
    /**
     * Set by exportSpeakCount and read by handleReceivedData. It stays set after a delivery, so
     * later replies go to the same listener.
     */
    private ValvoRioConnector.ListCallback listCallback;
    private String storagePath;

    public SpeakCountConnector(final SocketDConnector connector, final String producer, final String storagePath) {
        this.connector = connector;
        this.producer = producer;
        this.storagePath = storagePath;
    }

    public int clearSpeakCount() {
        Logger2.info("Connector", "clearSpeakCount");
        if (this.connector == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }

        Json request = new Json();
        request.putString("producer", this.producer);
        int reqId = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT,
                43, request.toJsonString().getBytes());
        if (reqId < 0) {
            Logger2.error("Connector", "connect is failed");
            return -1;
        }

        return 0;
    }

    public int exportSpeakCount(ValvoRioConnector.ListCallback listener) {
        Logger2.info("Connector", "exportSpeakCount");
        if (listener == null) {
            Logger2.error("Connector", "listener is null");
            // -2 is returned only for a missing listener, so callers can tell it apart from the -1
            // connector and send failures.
            return -2;
        }

        if (this.connector == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }

        this.listCallback = listener;

        Json request = new Json();
        request.putString("producer", this.producer);
        int reqId = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT,
                41, request.toJsonString().getBytes());
        if (reqId < 0) {
            Logger2.error("Connector", "connect is failed");
            // The listener is dropped when the send fails, so a later handleReceivedData does not
            // report to it.
            this.listCallback = null;
            return -1;
        }

        return 0;
    }

    public int importSpeakCount(List list) {
        Logger2.info("Connector", "importSpeakCount");
        if (this.connector == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }

        Json request = new Json();
        List<Json> item_list = new ArrayList<Json>();

        // list must be non-null and hold only SpeakCountItem objects, or the cast throws. An item
        // with an empty filename, topic id or case id is logged and skipped. The request is still
        // sent even if every item was skipped.
        for (int i = 0; i < list.size(); i++) {
            SpeakCountItem item = (SpeakCountItem)list.get(i);
            String url = item.getFilename();
            String topicId = item.getTopicId();
            String caseId = item.getCaseId();
            if (url == null || url.length() == 0) {
                Logger2.error("Connector", "no filename for import");
                continue;
            }
            if (topicId == null || topicId.length() == 0) {
                Logger2.error("Connector", "no topic_id for import");
                continue;
            }
            if (caseId == null || caseId.length() == 0) {
                Logger2.error("Connector", "no case_id for import");
                continue;
            }
            Json itemData = new Json();
            itemData.putString("url", "file://" + this.storagePath + "/" + url);
            itemData.putString("topic_id", topicId);
            itemData.putString("case_id", caseId);
            itemData.putInt("count", item.getCount());
            itemData.putInt("timestamp", item.getTimestamp());
            item_list.add(itemData);

        }

        request.putString("producer", this.producer);
        request.putObjectList("speak_count_list", item_list);
        int reqId = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT,
                40, request.toJsonString().getBytes());
        if (reqId < 0) {
            Logger2.error("Connector", "connect is failed");
            return -1;
        }

        return 0;
    }

    public void handleReceivedData(final byte[] data) {
        // The bytes are decoded with the platform default charset.
        String dataString = new String(data);

        Json response = new Json(dataString);
        List speakCountList = response.getObjectList("speak_count_list");
        List<Object> list = new ArrayList<Object>();
        String prefix = "file://" + this.storagePath + "/";

        for (Json countData : (List<Json>)speakCountList) {
            // A url that does not start with prefix is stored unchanged as the filename, for
            // example "a.wav" stays "a.wav".
            SpeakCountItem data2 = new SpeakCountItem();
            // The prefix is matched literally, and only a leading occurrence is removed.
            data2.setFilename(Pattern.compile("^" + Pattern.quote(prefix)).matcher(countData.getString("url")).replaceFirst(""));
            data2.setTopicId(countData.getString("topic_id"));
            data2.setCaseId(countData.getString("case_id"));
            data2.setCount(countData.getInt("count"));
            data2.setTimestamp(countData.getInt("timestamp"));
            list.add(data2);
        }

        // Without a stored listener the parsed list is dropped.
        if (this.listCallback != null) {
            this.listCallback.onList(list);
        }
    }

}
