/*
 * Builds outgoing command frames for the device. Each static factory pairs a command type with its
 * payload bytes, and toBytes wraps them in a frame: a 16-bit length, the 16-bit type, the payload
 * and one check byte. TNTBLEResponse.parse checks incoming frames with the same inverted-sum rule.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

final class TNTBLEMessage {

    /**
     * Each response type in TNTBLEResponse is the value here plus 32768; for example, DISCONNECT 1
     * is answered as 32769.
     */
    public static class TNTBLEMessageType {
        public static final int DISCONNECT               = 1;
        public static final int EXCHANGE_USER_INFO       = 4098;
        public static final int MEASURE                  = 8208;
        public static final int RETRIEVE_DEVICE_INFO     = 32;
        public static final int RETRIEVE_MEASUREMENT_COUNT = 12288;
        public static final int RETRIEVE_MEASUREMENT_INFO = 12304;
        public static final int RETRIEVE_USER_INFO       = 4096;
        public static final int SAVE_UUID                = 2;
        public static final int VERIFY_UUID              = 3;
        public static final int WRITE_DATE               = 16;
    }

    private byte[] payload;

    public final int type;

    public static TNTBLEMessage createDisconnect() {
        byte[] d = new byte[1];
        d[0] = (byte) 0;
        return new TNTBLEMessage(1, d);
    }

    public static TNTBLEMessage createExchangeUserInfo(int weight, TNTUserInformation information, int checksum, TNTDeviceInformation info) {
        return new TNTBLEMessage(4098, TNTUserInformation.serialize(weight, information, checksum, info));
    }

    public static TNTBLEMessage createMeasure() {
        byte[] d = new byte[1];
        d[0] = (byte) 0;
        return new TNTBLEMessage(8208, d);
    }

    /**
     * Only the low 8 bits of id are sent; 300 becomes 44.
     */
    public static TNTBLEMessage createRetrieveDeviceInfo(int id) {
        byte[] d = new byte[1];
        d[0] = (byte) id;
        return new TNTBLEMessage(32, d);
    }

    public static TNTBLEMessage createRetrieveMeasurementCount() {
        byte[] d = new byte[1];
        d[0] = (byte) 0;
        return new TNTBLEMessage(12288, d);
    }

    public static TNTBLEMessage createRetrieveMeasurementInfo(int index) {
        byte[] d = new byte[1];
        d[0] = (byte) index;
        return new TNTBLEMessage(12304, d);
    }

    public static TNTBLEMessage createRetrieveUserInfo(int index) {
        byte[] d = new byte[1];
        d[0] = (byte) index;
        return new TNTBLEMessage(4096, d);
    }

    public static TNTBLEMessage createSaveUuid(UUID uuid) {
        // The canonical UUID text is 36 ASCII characters, giving a 36-byte payload and a 41-byte
        // frame.
        return new TNTBLEMessage(2, uuid.toString().getBytes());
    }

    public static TNTBLEMessage createVerifyUuid(UUID uuid) {
        return new TNTBLEMessage(3, uuid.toString().getBytes());
    }

    /**
     * Payload is two fixed bytes and a 16-bit day count since 2000, then two fixed bytes and a
     * 24-bit time value: 2 + 2 + 2 + 3 = 9 bytes, the stream's initial size.
     */
    public static TNTBLEMessage createWriteDate(Date now) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(9);
            stream.write(106);
            stream.write(50);
            BtUtil.writeUint16(BtUtil.daysSince2000(now), stream);
            stream.write(106);
            stream.write(51);
            BtUtil.writeUint24(BtUtil.toTimeValue(now), stream);
            return new TNTBLEMessage(16, stream.toByteArray());
        } catch (IOException e) {
            // The checked IOException declared by the BtUtil writers is rethrown as an unchecked
            // exception.
            throw new RuntimeException("not occurs");
        }
    }

    private TNTBLEMessage(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public final byte[] toBytes() {

        // The length field counts the bytes after itself: 2 for the type, the payload, and 1 check
        // byte, that is payload + 3 = len - 2.
        int len = this.payload.length + 5;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(len);

        byte checksum = (byte) 0;
        try {
            // The values returned by the BtUtil writers are added into the running checksum, which
            // the byte cast keeps modulo 256.
            checksum = (byte) (0 + BtUtil.writeUint16(len - 2, stream));
            checksum = (byte) (checksum + BtUtil.writeUint16(this.type, stream));
        } catch (IOException e) {
        }

        for (int i = 0; i < this.payload.length; i++) {
            byte b = this.payload[i];
            stream.write(b);
            checksum = (byte) ((b & 255) + checksum);
        }

        // The check byte is the sum inverted; a running sum of 44 gives 211.
        stream.write(checksum ^ 255);

        return stream.toByteArray();
    }

}
