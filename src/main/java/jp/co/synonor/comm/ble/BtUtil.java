/*
 * Reads and writes the fields of a BLE byte protocol and works with Android Bluetooth devices.
 * Integers pass through streams most significant byte first, and an instance holds one
 * length-prefixed field from readField: a 16-bit value plus optional data. The read* formatters
 * turn a 16-bit value into a decimal string, and the checked ones return "Error" for 65535. The
 * date helpers count whole days from a fixed base through daysBetween. The alias helpers reach
 * getAlias/setAlias by reflection, and AdvertiseData pulls the flags and the local name out of raw
 * advertising bytes.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

class BtUtil {
	
	/**
	 * The 16-bit number that follows the length byte of a field.
	 */
	private final int value;
	/**
	 * The bytes after value, or null when the length byte is 2 or less.
	 */
	private final byte[] data;
	
	private BtUtil(int value, byte[] data) {
		this.value = value;
		this.data = data;
	}
	
	public int getValue(){
		return value;
	}
	
	public byte[] getData(){
		return data;
	}
	
	/**
	 * The first byte gives the length of the rest of the field, and that length includes the
	 * 2-byte value. With length 5, for example, the method reads value and then 3 data bytes.
	 */
	public static BtUtil readField(InputStream is) throws IOException {
		int length = is.read();
		// If fewer bytes remain than the length promises, the method returns null and leaves value
		// and data unread.
		if (is.available() < length) {
			// No more data is available. Nothing to do here.
			return null;
		}

		int value = readUint16(is);
		byte[] data = length > 2 ? new byte[length - 2] : null;
		if (data != null) {
			is.read(data, 0, length - 2);
		}

		return new BtUtil(value, data);
	}

	public static int readUint16(InputStream is) throws IOException {
		return readUnsigned(is, 2);
	}

	public static int readUint32(InputStream is) throws IOException {
		return readUnsigned(is, 4);
	}

	public static int readUint24(InputStream is) throws IOException {
		return readUnsigned(is, 3);
	}

	/**
	 * Builds the number most significant byte first. For example, the bytes 0x01 0x02 give 258.
	 * With size 4, values of 0x80000000 and above come back as negative ints.
	 */
	private static int readUnsigned(InputStream is, int size) throws IOException {
		// Checks the byte count before reading anything, so a short stream throws and nothing is
		// consumed.
		if( is.available() < size ){
			throw new IOException("not enough data in stream");
		}
		
		int value = 0;
		for (int i = 0; i < size; ++i) {
			if (i > 0) {
				value <<= 8;
			}
			value += 0xFF & is.read();
		}
		return value;
	}
    public static int writeUint16(int value, OutputStream os) throws IOException {
        return writeInteger(value, 2, os);
    }

    public static int writeUint24(int value, OutputStream os) throws IOException {
        return writeInteger(value, 3, os);
    }

    public static int writeUint32(int value, OutputStream os) throws IOException {
        return writeInteger(value, 4, os);
    }

    /**
     * Writes the lowest size bytes of value, most significant first. The return value is the sum
     * of the written bytes taken as signed Java bytes. For example, 0x1234 as uint16 writes 0x12
     * 0x34 and returns 70, and each byte of 0x80 or above adds a negative amount.
     */
    private static int writeInteger(int value, int size, OutputStream os) throws IOException {
        byte[] buffer = new byte[size];
        int sum = 0;
        for (int i = 0; i < size; ++i) {
            buffer[size - i - 1] = (byte) (value >> i * 8);
            sum += buffer[size - i - 1];
        }
        os.write(buffer, 0, size);
        return sum;
    }

    /**
     * Returns the seconds since local midnight, doubled by the shift. For example, 01:00:05 gives
     * 3605 seconds and so 7210.
     */
    public static int toTimeValue(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
        return seconds << 1;
    }

    /**
     * Counts days from 1900-01-01 plus one, clamped to 0..0xFFFF. The base day itself gives 0 + 1
     * = 1, and the next day gives 2.
     */
    public static int birthDateCount(Date date) {
        Calendar base = Calendar.getInstance();
        base.set(1900, Calendar.JANUARY, 01, 0, 0, 0);

        // daysBetween returns -1 for dates before the base, which becomes 0 here and is then kept
        // at 0 by the clamp.
        int count = daysBetween(date, base) + 1;
        count = Math.max(0, count);
        count = Math.min(0xFFFF, count);
        String.format("Birth Date Count = 0x%X(%d)", count, count);
        return count;
    }

    /**
     * Gives 0 for 2000-01-01 and for every earlier date, because the -1 from daysBetween is
     * clamped up to 0. There is no upper bound.
     */
    public static int daysSince2000(Date date) {
        Calendar base = Calendar.getInstance();
        base.set(2000, Calendar.JANUARY, 01, 0, 0, 0);

        int count = daysBetween(date, base);
        count = Math.max(0, count);
        return count;
    }

    /**
     * Formats the next two bytes as tenths, in the same way as readTenths with error detection on.
     */
    public static String readString(InputStream is) throws IOException {
        return readTenths(is, true);
    }

    /**
     * Always consumes exactly length bytes. The result holds only the bytes before the first zero,
     * and it is null when the first byte is zero.
     */
    public static String readFixedString(InputStream is, int length) throws IOException {
        byte[] buffer = new byte[length];
        int nameLength = 0;
        boolean nameEnded = false;
        for (int i = 0; i < length; ++i) {
            int ch = is.read();
            if (ch != 0) {
                buffer[i] = (byte) ch;
                if (!nameEnded) {
                    ++nameLength;
                }
            } else {
                nameEnded = true;
            }
        }

        return nameLength > 0 ? new String(buffer, 0, nameLength) : null;
    }

    public static String readDecimal(InputStream is) throws IOException {
        return readDecimalChecked(is, true);
    }

    public static String readDecimalChecked(InputStream is, boolean detectError) throws IOException {
        int value = readUint16(is);
        // 0xFFFF is treated as a marker for invalid data. With detectError false it is formatted
        // as the number "655.35".
        boolean badData = value == 65535;
        if (detectError && badData) {
            return "Error";
        }
        // example: 345 -> 3 and 45 -> "3.45"
        return String.format("%d.%02d", value / 100, value % 100);
    }

    public static String readTenths(InputStream is, boolean detectError) throws IOException {
        int value = readUint16(is);
        // With detectError false, 65535 is printed as "6553.5".
        boolean badData = value == 65535;
        if (detectError && badData) {
            return "Error";
        }
        // example: 345 -> 34 & 5 and get "34.5"
        return String.format("%d.%d", value / 10, value % 10);
    }

    /**
     * Always reads two bytes and treats them as a signed 16-bit number in hundredths.
     */
    public static String readFixedPoint(InputStream is) throws IOException {
        int value = readUint16(is);

        String output;

        // Values of 0x8000 and above are negative.
        // Negative value is represented by two's complement.
        final int NEGATIVE_MARK = 0x8000;
        if (value < NEGATIVE_MARK) {
            // example = 0345 -> 3 and 45 -> "3.45"
            output = String.format("%d.%02d", value / 100, value % 100);
        } else {
            // example: -345 -> 3 and 45 -> "-3.45"
            value &= NEGATIVE_MARK - 1;
            final int ADJUST = 32768;
            // For example, 0xFEA7 (65191) is masked to 32423, and 32768 - 32423 = 345 gives
            // "-3.45". 0x8000 masks to 0 and gives "-327.68".
            output = String.format("-%d.%02d", (ADJUST - value) / 100, (ADJUST - value) % 100);
        }
        return output;
    }

    /**
     * Returns the bytes before the first zero as a string in the platform charset. It returns null
     * for a null or empty array, or when the first byte is zero.
     */
    public static String bytesToString(byte[] bytes) {
        String deviceAlias = null;
        if (null != bytes && bytes.length > 0) {
            int dataLen = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    dataLen++;
                } else {
                    break;
                }
            }
            deviceAlias = (dataLen > 0) ? new String(bytes, 0, dataLen) : null;
        }
        return deviceAlias;
    }

    /**
     * A tag in the range is followed by one size byte and then size bytes of payload.
     */
    public static void skipTag(InputStream is, int tag) throws IOException {
        // tags in this range are skipped, any other tag is rejected
        final int UNSUPPORTED_TAGS_MIN_VALUE = 0x7e21;
        final int UNSUPPORTED_TAGS_MAX_VALUE = 0x7e7e;
        if (UNSUPPORTED_TAGS_MIN_VALUE <= tag && tag <= UNSUPPORTED_TAGS_MAX_VALUE) {
            if (is.available() > 0) {
                int size = is.read();
                // If the payload is shorter than size, only the size byte has been consumed and
                // the payload is left in the stream.
                if (is.available() >= size) {
                    is.skip(size);
                }
            }
        } else {
            // unsupported tag found
            String msg = String.format("found unsupported tag: %02X", tag);
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Looks for a method named getAlias among the declared methods of the device's runtime class
     * and calls it. Any exception from the call is swallowed. If no alias comes back, the method
     * falls back to getName, so the result is null only for a null device or when both give null.
     */
    public static String getDeviceAlias(BluetoothDevice device) {
        String deviceAlias = null;
        if (null != device) {
            Method methodDevAlias = null;
            Method[] methodsDevice = device.getClass().getDeclaredMethods();
            for (Method method : methodsDevice) {
                if ("getAlias".equals(method.getName())) {
                    methodDevAlias = method;
                    break;
                }
            }

            if (null != methodDevAlias) {
                try {
                    String ret = (String) methodDevAlias.invoke(device, (Object[]) null);
                    deviceAlias = ret;
                } catch (Exception e) {
                }
            }
            if (null == deviceAlias) {
                deviceAlias = device.getName();
            }
        }
        return deviceAlias;
    }

    /**
     * Does nothing for a null device, for an empty or null alias, or when the alias already equals
     * getName. It returns true only if a setAlias method was found and the call did not throw.
     */
    public static boolean setDeviceAlias(BluetoothDevice device, String aliasNew) {
        boolean aliasChanged = false;
        if (null != device && null != aliasNew && aliasNew.length() > 0) {
            if (!aliasNew.equals(device.getName())) {
                Method methodDevAlias = null;
                Method[] methodsDevice = device.getClass().getDeclaredMethods();
                for (Method method : methodsDevice) {
                    if ("setAlias".equals(method.getName())) {
                        methodDevAlias = method;
                        break;
                    }
                }

                if (null != methodDevAlias) {
                    try {
                        methodDevAlias.invoke(device, aliasNew);
                        aliasChanged = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return aliasChanged;
    }

    /**
     * Measures from midnight UTC of the base to noon UTC of the date's calendar day, read in the
     * default time zone. The half-day offset keeps the floor division on whole days: the same day
     * gives 0.5 day and so 0, and the next day gives 1.5 and so 1. Any date before the base
     * returns -1.
     */
    private static int daysBetween(Date date, Calendar calendarBase) {
        if (null == date) {
            throw new IllegalArgumentException("date is null.");
        }
        // base date at midnight (UTC)
        calendarBase.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendarBase.set(Calendar.HOUR_OF_DAY, 0);
        calendarBase.set(Calendar.MINUTE, 0);
        calendarBase.set(Calendar.SECOND, 0);
        calendarBase.set(Calendar.MILLISECOND, 0);
        long t1 = calendarBase.getTimeInMillis();

        // calendar date at noon (12:00) of input date (UTC)
        final int HALF_A_DAY = 12;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The year, month and day come from the default time zone, so the local calendar day is
        // what gets counted.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(year, month, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, HALF_A_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long t2 = calendar.getTimeInMillis();

        long diff = t2 - t1;

        long hoursInMilli = 1000 * 60 * 60;
        long daysInMilli = hoursInMilli * 24;

        int retValue = (int) (diff / daysInMilli);
        Objects.toString(calendarBase.getTime());
        Objects.toString(calendar.getTime());
        if (diff < 0) {
            retValue = -1;
        }
        return retValue;
    }

    /**
     * Result of parsing advertising data. name is null when neither name type is present or the
     * data is null.
     */
    public static class AdvertiseData {
        /** Value of adv.flags in advertise data */
        private int flags;
        /** Value of device name of advertise data */
        public final String name;

        private AdvertiseData(int flags, String name) {
            this.flags = flags;
            this.name = name;
        }

        /**
         * Walks records made of a length byte, a type byte and length-1 payload bytes. Types 0x01,
         * 0x08 and 0x09 are the flags, the shortened local name and the complete local name. Other
         * types are read and dropped. A zero length byte is skipped on its own.
         */
        public static AdvertiseData parse(byte[] data) {
            int flags = 0;
            String name = null;

            if (null != data) {
                String nameShort = null;
                String nameCplt = null;
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                while (is.available() > 0) {
                    int length = is.read();

                    if (length > 0) {
                        int type = is.read();

                        // A record whose length is 1 has a type but no payload, so nothing is
                        // stored for it.
                        if (length > 1) {
                            int size = length - 1;
                            byte[] buf = new byte[size];
                            is.read(buf, 0, size);

                            switch (type) {
                                case 0x01:
                                    flags = buf[0] & 0xFF;
                                    break;
                                case 0x08:
                                    nameShort = new String(buf);
                                    break;
                                case 0x09:
                                    nameCplt = new String(buf);
                                    break;
                            }
                        }
                    }
                }

                // Found in case of device name exists
                name = nameShort;
                if ( !TextUtils.isEmpty(nameCplt) ) {
                    // Use this value preferentially because it contains full length device name.
                    name = nameCplt;
                }
            }
            return new AdvertiseData(flags, name);
        }
    }
}
