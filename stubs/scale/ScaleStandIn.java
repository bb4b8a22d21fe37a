package scale;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the body-composition scale, a device that can't be had here. It offers the
 * scale's GATT service and answers the app's traffic as the scale does: a request written to
 * the write characteristic in chunks of 16 bytes behind a 4-byte header is joined into a frame
 * (length, type, payload, checksum) and answered with a frame of type | 0x8000 (length, type,
 * status, payload, checksum), sent back as notifications in the same chunks. It keeps four user
 * slots, the saved application UUID and the measurements taken.
 *
 * The host wires it to a GATT connection: its service is offered for discovery and connect()
 * wraps the app's callback, so what the app writes reaches the scale.
 */
public class ScaleStandIn {
    public static final UUID SERVICE_UUID = UUID.fromString("273e5100-6b90-4779-83b8-b8bf1dadac35");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Model 136 with its vendor, as the device information reports them. */
    private static final int VENDOR = 0x0001;
    private static final int MODEL = 136;

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic writer;
    private final BluetoothGattCharacteristic reader;
    private final byte[][] users = new byte[4][];
    private final List<byte[]> measurements = new ArrayList<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private String savedUuid;
    private int userNumber;
    private int weight = 6540;
    private int bodyFat = 235;

    public ScaleStandIn(UUID writeUuid, UUID notifyUuid) {
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writer = new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        reader = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        reader.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(reader);
        for (int i = 0; i < users.length; i++) {
            users[i] = defaultUser();
        }
    }

    public BluetoothGattService getService() {
        return service;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return reader;
    }

    /** The next measurement: weight in hundredths of a kilogram, body fat in tenths of a percent. */
    public void setReading(int weight, int bodyFat) {
        this.weight = weight;
        this.bodyFat = bodyFat;
    }

    public String getSavedUuid() {
        return savedUuid;
    }

    /** Takes the app's callback of a new connection and returns the one the GATT must call. */
    public BluetoothGattCallback connect(BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorRead(gatt, d, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                byte[] packet = c.getValue();
                app.onCharacteristicWrite(gatt, c, status);
                if (status == BluetoothGatt.GATT_SUCCESS && c == writer) {
                    byte[] reply = receive(packet);
                    if (reply != null) {
                        for (byte[] chunk : chunks(reply)) {
                            reader.setValue(chunk);
                            app.onCharacteristicChanged(gatt, reader);
                        }
                    }
                }
            }
        };
    }

    /** Joins one chunk; returns the reply frame once the request is complete. */
    private byte[] receive(byte[] packet) {
        int index = ((packet[0] & 0xFF) << 4) | ((packet[1] & 0xF0) >> 4);
        int last = ((packet[1] & 0x0F) << 8) | (packet[2] & 0xFF);
        if (index == 0) {
            request.reset();
        }
        request.write(packet, 4, packet[3] & 0xFF);
        if (index < last) {
            return null;
        }
        byte[] frame = request.toByteArray();
        int type = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 1);
        return answer(type, payload);
    }

    private byte[] answer(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = 0;
        switch (type) {
            case 1: // disconnect
            case 16: // write date
                out.write(0);
                break;
            case 2: // save UUID
                savedUuid = new String(payload, StandardCharsets.UTF_8);
                out.write(userNumber);
                break;
            case 3: // verify UUID
                out.write(new String(payload, StandardCharsets.UTF_8).equals(savedUuid) ? 0 : 1);
                break;
            case 32: // device information
                writeDeviceInformation(out);
                break;
            case 4096: // user information
                out.write(users[(payload[0] & 0xFF) % users.length], 0, users[0].length);
                break;
            case 4098: // save user information: the slot number, then the user's fields
                userNumber = (payload[0] & 0xFF) % users.length;
                users[userNumber] = Arrays.copyOfRange(payload, 1, payload.length);
                out.write(users[userNumber], 0, users[userNumber].length);
                break;
            case 8208: // measure
                measurements.add(measurement());
                out.write(0);
                break;
            case 12288: // measurement count
                out.write(measurements.size());
                break;
            case 12304: { // measurement information, 1-based
                int index = payload[0] & 0xFF;
                if (index < 1 || index > measurements.size()) {
                    status = 1;
                    out.write(index);
                    break;
                }
                out.write(index);
                byte[] record = measurements.get(index - 1);
                out.write(record, 0, record.length);
                break;
            }
            default:
                status = 1;
                out.write(0);
                break;
        }
        byte[] body = out.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        put16(frame, body.length + 4);
        put16(frame, type | 0x8000);
        frame.write(status);
        frame.write(body, 0, body.length);
        int sum = 0;
        for (byte b : frame.toByteArray()) {
            sum += b & 0xFF;
        }
        frame.write((sum & 0xFF) ^ 0xFF);
        return frame.toByteArray();
    }

    private static List<byte[]> chunks(byte[] frame) {
        List<byte[]> list = new ArrayList<>();
        int last = (frame.length + 15) / 16 - 1;
        for (int i = 0; i <= last; i++) {
            int length = Math.min(16, frame.length - i * 16);
            byte[] chunk = new byte[length + 4];
            chunk[0] = (byte) (i >> 4);
            chunk[1] = (byte) ((i & 0xF) << 4 | (last >> 8) & 0xF);
            chunk[2] = (byte) last;
            chunk[3] = (byte) length;
            System.arraycopy(frame, i * 16, chunk, 4, length);
            list.add(chunk);
        }
        return list;
    }

    private void writeDeviceInformation(ByteArrayOutputStream out) {
        put16(out, VENDOR);
        put16(out, MODEL);
        put16(out, 27153); // battery level
        out.write(80);
        put16(out, 26666); // total measurement count
        put32(out, measurements.size());
        put16(out, 27182); // serial number
        put32(out, 12345);
        put16(out, 25394); // user slots
        out.write(users.length);
        put16(out, 27157); // units: metric
        put32(out, 1);
        put16(out, 27183); // software version 1.2
        out.write(0x12);
        put16(out, 27184); // firmware version 2.1
        out.write(0x21);
    }

    /** An unregistered slot: born 1990-01-01, male, standard figure, 170.0 cm, no nickname. */
    private static byte[] defaultUser() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put16(out, 27197); // short nickname, 5 bytes
        out.write(new byte[5], 0, 5);
        put16(out, 32290); // extended nickname: length, then the bytes
        out.write(10);
        out.write(new byte[10], 0, 10);
        put16(out, 27196); // birth date, 1-based days from 1900-01-01
        put16(out, daysFrom(1900, 1990) + 1);
        put16(out, 27191); // gender
        out.write(0);
        put16(out, 27192); // figure
        out.write(0);
        put16(out, 27198); // height in tenths of a centimetre
        put16(out, 1700);
        put16(out, 24655); // tare in hundredths of a kilogram
        put16(out, 0);
        put16(out, 27155); // area
        out.write(2);
        put16(out, 27157); // units: metric
        put32(out, 1);
        put16(out, 32291); // pulse setting: length, then OFF
        out.write(1);
        out.write(0);
        return out.toByteArray();
    }

    /** One record of the current reading, dated now. */
    private byte[] measurement() {
        Calendar now = Calendar.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put16(out, 27186); // days since 2000-01-01
        put16(out, (int) ((utcDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)) - utcDay(2000, Calendar.JANUARY, 1)) / 86400000L));
        put16(out, 27187); // time of day in half seconds
        put32(out, (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
                + now.get(Calendar.SECOND)) * 2);
        put16(out, 24609); // weight
        put16(out, weight);
        put16(out, 24610); // body fat
        put16(out, bodyFat);
        put16(out, 27198); // height
        put16(out, 1700);
        return out.toByteArray();
    }

    private static int daysFrom(int fromYear, int toYear) {
        return (int) ((utcDay(toYear, Calendar.JANUARY, 1) - utcDay(fromYear, Calendar.JANUARY, 1)) / 86400000L);
    }

    /** Midnight UTC of a calendar day, so that day counts ignore time zones. */
    private static long utcDay(int year, int month, int day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        return utc.getTimeInMillis();
    }

    private static void put16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void put32(ByteArrayOutputStream out, int value) {
        put16(out, value >> 16);
        put16(out, value);
    }
}
