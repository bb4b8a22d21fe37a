package buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writer that stores ASCII characters directly as bytes in a growing buffer
 * and encodes other characters through an overflow stream.
 */
public class ByteBufferWriter extends Writer {
	// fixed size means that the buffer is just fixed space,
	// no dynamic realloc upon overflow.
	private boolean fixedSize = false;

	private byte[] buffer; // current buffer
	private int count; // number of byte used

	// used to encode non-ASCII characters, since we need to know the exact
	// number of bytes added.
	private ExposedByteArrayStream overflowStream = null;

	private OutputStreamWriter charWriter = null;
	// -------------------------------------------------------------

	@Override
	public void write(char[] c) throws IOException {

		// Room is reserved for the ASCII case only; the non-ASCII path reserves room for its own
		// encoded size.
		ensureCapacity(c.length);
		for (int i = 0; i < c.length; i++) {
			char d = c[i];
			// ASCII is stored directly. From the first non-ASCII char on, the whole rest is
			// encoded in one call, so surrogate pairs stay together.
			if (d < 0 || d > 0x7f) {
				writeNonAscii(c, i, c.length - i);
				break;
			}
			buffer[count++] = (byte) d;
		}
	}

	@Override
	public void write(char[] c, int off, int len) throws IOException {
		ensureCapacity(len);
		for (int i = 0; i < len; i++) {
			char d = c[off + i];
			if (d < 0 || d > 0x7f) {
				writeNonAscii(c, off + i, len - i);
				break;
			}
			buffer[count++] = (byte) d;
		}
	}

	@Override
	public void write(String str) throws IOException {
		// A null string is written as the four characters "null".
		if (str == null) {
			str = "null";
			write(str, 0, str.length());
			return;
		}
		int len = str.length();
		ensureCapacity(len);
		for (int i = 0; i < len; i++) {
			char d = str.charAt(i);
			if (d < 0 || d > 0x7f) {
				// toCharArray copies the whole string, but only the tail starting at i is encoded.
				writeNonAscii(str.toCharArray(), i, len - i);
				break;
			}
			buffer[count++] = (byte) d;
		}
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		ensureCapacity(len);
		for (int i = 0; i < len; i++) {
			char c = str.charAt(off + i);
			if (c < 0 || c > 0x7f) {
				writeNonAscii(str.toCharArray(), off + i, len - i);
				break;
			}
			buffer[count++] = (byte) c;
		}
	}

	public ByteBufferWriter(int initialSize) {
		buffer = new byte[initialSize];
	}

	/**
	 * The overflow stream is reset before each use, so its count is exactly the bytes of this
	 * call; for example, "é" adds 2 bytes. flush must run before the count is read, so the encoded
	 * bytes reach the stream.
	 */
	private void writeNonAscii(char[] buf, int pos, int len) throws IOException {
		if (overflowStream == null) {
			overflowStream = new ExposedByteArrayStream(len * 2);
			charWriter = new OutputStreamWriter(overflowStream, Charsets.UTF_8);
		} else {
			overflowStream.reset();
		}

		charWriter.write(buf, pos, len);
		charWriter.flush();

		ensureCapacity(overflowStream.getCount());
		System.arraycopy(overflowStream.getBuffer(), 0, buffer, count,
				overflowStream.getCount());
		count += overflowStream.getCount();
	}

	/**
	 * After this call, any write or writeTo fails with NullPointerException.
	 */
	public void releaseBuffer() {
		buffer = null;
	}

	@Override
	public void close() {
		// nop
	}

	public void ensureCapacity(int cap) throws IOException {
		if (count + cap > buffer.length) {
			if (fixedSize) {
				throw new IOException("Buffer overflow: " + buffer.length);
			}
			// grow the buffer
			byte[] newBuffer = new byte[(buffer.length + cap) * 4 / 3];
			System.arraycopy(buffer, 0, newBuffer, 0, count);
			buffer = newBuffer;
		}
	}

	@Override
	public void flush() {
		// Nothing to do
	}

	public int size() {
		return count;
	}

	public void writeChar(char c) throws IOException {
		ensureCapacity(1);
		if (c >= 0 && c <= 0x7f)
			buffer[count++] = (byte) c;
		else
			writeNonAscii(new char[] { c }, 0, 1);
	}

	/**
	 * count is not reset, so repeated calls write the same bytes again.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(buffer, 0, count);
	}
}
