/*
 * Supplies shared no-op stream objects on top of StreamsBase, along with a CRLF byte pair and a
 * default buffer size. The null writer and null output stream discard everything written. The null
 * input stream reports end of stream on every read.
 */
package buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import streambase.StreamsBase;

/**
 * provides null I/O.
 * <p>
 * Null I/O never throws exceptions.
 */
public abstract class Streams extends StreamsBase {

	public static final byte[] CRLF = { '\r', '\n' };

	/**
	 * This is public and not final, so any caller can change the value for every user.
	 */
	public static int defaultBufferSize = 16 * 1024;

	private static NullOutputStream nullOutput = new NullOutputStream();

	private static NullInputStream nullInput = new NullInputStream();

	private static NullWriter nullWriter = new NullWriter();

	public static Writer getNullWriter() {
		return nullWriter;
	}

	/**
	 * never throws exception.
	 */
	private static class NullWriter extends Writer {

		public void close() {
		}

		public void flush() {
		}

		public void write(char[] cbuf) {
		}

		public void write(char[] cbuf, int off, int len) {
		}

		public void write(int c) {
		}

		public void write(String str) {
		}

		public void write(String str, int off, int len) {
		}

	}

	private static class NullInputStream extends InputStream {

		/**
		 * Returning -1 on every call makes any read loop end at once.
		 */
		public int read() {
			// EOF
			return -1;
		}
	}

	/**
	 * never throws exception.
	 */
	private static class NullOutputStream extends OutputStream {

		public void write(byte[] b) {
		}

		public void write(byte[] b, int offset, int len) {
		}

		public void write(int b) {
		}

		public void flush() {
		}

		public void close() {
		}
	}

}
