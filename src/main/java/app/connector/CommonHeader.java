/*
 * Converts the fixed 272-byte header that comes before every message on the local socket to and
 * from its fields. The connector writes one before each body and reads one first on each receive.
 * The layout is two 128-byte ID fields followed by four little-endian ints: type, size, extend and
 * compressedSize.
 */
package app.connector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ソケット通信のヘッダ部情報
 *
 */
public class CommonHeader {
	private static boolean verbose = false;
    public byte[] senderId = new byte[128];
    public byte[] targetId = new byte[128];
    public int type;
    public int size;
    public int extend;
    /**
     * When not -1, this holds the byte count of the deflated body that follows the header, while
     * size keeps the length after inflating.
     */
    public int compressedSize = -1;     // -1の場合は圧縮されていない

    // 二進数列を変換し、ヘッダ部オブジェクトを作成する
    public static CommonHeader deserialize(byte[] headerArray) {
        // Any length other than 272 prints an error and yields null, so callers must check for
        // null.
        if (headerArray.length != CommonHeader.getHeaderSize()) {
            System.out.println("[ERROR]desirializeHeader: headerArray is not CommonHeader");
            return null;
        }
        CommonHeader header = new CommonHeader();
        for (int i = 0; i < 128; i++) {
            header.senderId[i] = headerArray[i];
        }
        for (int i = 0; i < 128; i++) {
            header.targetId[i] = headerArray[i + 128];
        }
        // The ints are read at absolute offsets 256, 260, 264 and 268, so the buffer position
        // never moves.
        ByteBuffer wrapped = ByteBuffer.wrap(headerArray);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        header.type = wrapped.getInt(256);
        header.size = wrapped.getInt(260);
        header.extend = wrapped.getInt(264);
        header.compressedSize = wrapped.getInt(268);
        if (verbose) System.out.println("deserialize type:" + header.type + " size:" + header.size + " extend:" + header.extend);

        return header;
    }
    /**
     * Example: 1 becomes bytes 01 00 00 00, which is the order deserialize reads back.
     */
    private static byte[] intToBytes(int input) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(input).array();
    }

    // ヘッダ部のバイトサイズを返却する
    public static int getHeaderSize() {
        return 128 * 2 + 4 * 4;
    }

    // ヘッダ部オブジェクトをバイト配列にシリアライズし、返却する
    public static byte[] serialize(final CommonHeader header) {
        ByteBuffer buffer = ByteBuffer.allocate(getHeaderSize());
        buffer.clear();
        // Both ID arrays must be exactly 128 bytes. A shorter one shifts the ints off their
        // offsets, and a longer one overflows the 272-byte buffer and throws.
        buffer.put(header.senderId);
        buffer.put(header.targetId);
        buffer.put(intToBytes(header.type));
        buffer.put(intToBytes(header.size));
        buffer.put(intToBytes(header.extend));
        buffer.put(intToBytes(header.compressedSize));
        return buffer.array();
    }
}
