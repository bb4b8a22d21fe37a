/*
 * Decodes big-endian primitives from a byte array starting at offset i, in the same byte order
 * DataInput uses. The array's own bounds checks are the only checks.
 */
package veltevik;

abstract class ByteReader{
	static boolean readBoolean(byte[] buf, int i){
		return buf[i] != 0;
	}
	static char readChar(byte[] buf, int i){
		// The cast keeps the low 16 bits, so {0x12, 0x34} gives 0x1234.
		return (char) (((buf[i] << 8) + (buf[i + 1] & 0xFF)));
	}
	static double readDouble(byte[] buf, int i){
		return Double.longBitsToDouble(readLong(buf, i));
	}
	static float readFloat(byte[] buf, int i){
		return Float.intBitsToFloat(readInt(buf, i));
	}
	static int readInt(byte[] buf, int i){
		// Only the first byte is left unmasked, so its sign becomes the result's sign. The rest
		// are masked to 0..255. For example, {0xFF, 0, 0, 1} gives 0xFF000001, which is -16777215.
		return ((buf[i] << 24) + ((buf[i + 1] & 0xFF) << 16) + ((buf[i + 2] & 0xFF) << 8) + (buf[i + 3] & 0xFF));
	}
	static long readLong(byte[] buf, int i){
		return (((long) buf[i] << 56) + (((long) buf[i + 1] & 0xFF) << 48) + (((long) buf[i + 2] & 0xFF) << 40)
						+ (((long) buf[i + 3] & 0xFF) << 32) + (((long) buf[i + 4] & 0xFF) << 24) + (((long) buf[i + 5] & 0xFF) << 16)
						+ (((long) buf[i + 6] & 0xFF) << 8) + ((long) buf[i + 7] & 0xFF));
	}
	static short readShort(byte[] buf, int i){
		return (short) ((buf[i] << 8) + (buf[i + 1] & 0xFF));
	}
}
