/*
 * Records one packet exchange for the communication log. The timestamp and type are fixed at
 * construction, and the request bytes, response bytes and status are set afterwards. The arrays
 * are stored and returned as given, with no copy, so changing an array after setting it changes
 * the logged packet.
 */
package jp.co.synonor.comm.ble;

final class LogPacket {

    private byte[]    request;

    private byte[]    response;

    private int       status;

    private final int type;

    private final long timestamp;

    public LogPacket(long timestamp, int type) {
        this.timestamp = timestamp;
        this.type = type;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getType() {
        return this.type;
    }

    public final byte[] getRequest() {
        return this.request;
    }

    public final void setRequest(byte[] request) {
        this.request = request;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final byte[] getResponse() {
        return this.response;
    }

    public final void setResponse(byte[] response) {
        this.response = response;
    }

}
