/*
 * Extends ByteArrayOutputStream to expose its internal byte array and byte count without copying,
 * and lets callers set the count directly.
 */
package buffer;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that exposes its internal buffer and count.
 */
public class ExposedByteArrayStream extends ByteArrayOutputStream {

	public ExposedByteArrayStream() {
	}

	public ExposedByteArrayStream(int size) {
		super(size);
	}

	public byte[] getBuffer() {
		return buf;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
