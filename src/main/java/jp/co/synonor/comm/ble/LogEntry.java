/*
 * Holds one logged step: a label and timestamp fixed at construction, plus a request string and a
 * result filled in later; the request starts as an empty string and the result stays null until
 * setResult runs.
 */
package jp.co.synonor.comm.ble;

final class LogEntry {

    private final String label;

    private String       request;

    private String       result;

    private final long   timestamp;

    public LogEntry(String label, long timestamp) {
        this.request = "";
        this.label = label;
        this.timestamp = timestamp;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getRequest() {
        return this.request;
    }

    /**
     * Stores into the request field that getRequest returns.
     */
    public final void setCallbackName(String request) {
        this.request = request;
    }

    public final String getResult() {
        return this.result;
    }

    public final void setResult(String result) {
        this.result = result;
    }

}
