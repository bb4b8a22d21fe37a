/*
 * Parses a frame received from the device into its type, a status byte and the payload. parse
 * checks the trailing check byte against the sum of all earlier bytes, reads the 16-bit length and
 * type and one status byte, and copies the payload. A frame that fails any check yields null
 * rather than an exception.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.co.synonor.comm.ble.logging.Logger2;

final class TNTBLEResponse {

    public static class ResponseType {
        public static final int DISCONNECT               = 32769;
        public static final int EXCHANGE_USER_INFO       = 36866;
        public static final int MEASURE                  = 40976;
        public static final int RETRIEVE_DEVICE_INFO     = 32800;
        public static final int RETRIEVE_MEASUREMENT_COUNT = 45056;
        public static final int RETRIEVE_MEASUREMENT_INFO = 45072;
        public static final int RETRIEVE_USER_INFO       = 36864;
        public static final int SAVE_UUID                = 32770;
        public static final int VERIFY_UUID              = 32771;
        public static final int WRITE_DATE               = 32784;
    }

    public final byte[] payload;

    final int           status;
    public final int    type;

    private TNTBLEResponse(int type, int status, byte[] payload) {
        this.type = type;
        this.status = status;
        this.payload = payload;
    }

    public static TNTBLEResponse parse(byte[] data) {
        TNTBLEResponse response = null;

        // At least 7 bytes are needed, so a 6-byte frame with an empty payload is rejected.
        if (data != null && data.length > 6) {
            int sum = 0;
            for (int i = 0; i < data.length - 1; i++) {
                sum += data[i] & 255;
            }

            // The check byte must equal the low 8 bits of the sum, inverted: a sum of 300 keeps 44
            // and expects 211.
            if (((sum & 255) ^ 255) == (data[data.length - 1] & 255)) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                try {
                    int length = BtUtil.readUint16(stream);
                    int responseType = BtUtil.readUint16(stream);
                    int status = stream.read();
                    // The length counts the type (2), the status (1), the payload and the check
                    // byte (1); a length of 10 gives a 6-byte payload.
                    int payloadLen = length - 4;
                    // The check byte is still unread, so available() is the payload plus one; a
                    // length below 4, or one larger than the bytes present, yields null.
                    if (payloadLen >= 0 && payloadLen <= stream.available()) {
                        byte[] payload = new byte[payloadLen];
                        stream.read(payload, 0, payloadLen);
                        response = new TNTBLEResponse(responseType, status, payload);
                    }
                } catch (IOException e) {
                    Logger2.log(e, "failed to parse response.");
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

        return response;
    }

}
