package app.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import buffer.Charsets;

/**
 * The indexes, access mode and hash cache shared by the buffers. access is 0 for immutable, 1 for
 * read-only and 2 for read-write; a hash of 0 means none is cached.
 */
public abstract class AbstractBuffer implements ByteSequence {

   protected int access;
   protected boolean isVolatile;
   protected int readPos;
   protected int writePos;
   protected int markPos = -1;
   protected int hash;
   protected int hashReadPos;
   protected int hashWritePos;
   protected String cachedString;

   public AbstractBuffer(int access, boolean isVolatile) {
      this.access = access;
      this.isVolatile = isVolatile;
   }

   @Override public int readIndex() {
      return readPos;
   }

   @Override public int writeIndex() {
      return writePos;
   }

   @Override public int markIndex() {
      return markPos;
   }

   @Override public int length() {
      return writePos - readPos;
   }

   @Override public int writableLength() {
      return capacity() - writePos;
   }

   @Override public boolean isReadOnly() {
      return access <= 1;
   }

   @Override public boolean isImmutable() {
      return access <= 0;
   }

   @Override public boolean isView() {
      return false;
   }

   /** The read index may not pass the write index. */
   public void setMarkedReadPosition(int index) {
      if (isImmutable()) throw new IllegalStateException("IMMUTABLE");
      if (index < 0 || index > writePos)
         throw new IllegalArgumentException("read index " + index + " outside 0.." + writePos);
      readPos = index;
      hash = 0;
   }

   /** The write index may not fall below the read index nor pass the capacity. */
   public void setWriteIndex(int index) {
      if (isImmutable()) throw new IllegalStateException("IMMUTABLE");
      if (index < readPos || index > capacity())
         throw new IllegalArgumentException("write index " + index + " outside " + readPos + ".." + capacity());
      writePos = index;
      hash = 0;
      cachedString = null;
   }

   public void setMarkIndex(int index) {
      markPos = index;
   }

   @Override public byte get() {
      return byteAt(readPos++);
   }

   @Override public void clear() {
      setMarkIndex(-1);
      setMarkedReadPosition(0);
      setWriteIndex(0);
   }

   @Override public boolean contentEquals(ByteSequence that) {
      if (that == this) return true;
      if (that == null || that.length() != length()) return false;
      int bx = that.readIndex();
      for (int i = readPos; i < writePos; i++) {
         if (foldCase(byteAt(i)) != foldCase(that.byteAt(bx++))) return false;
      }
      return true;
   }

   @Override public boolean equals(Object object) {
      if (object == this) return true;
      if (!(object instanceof ByteSequence)) return false;
      ByteSequence that = (ByteSequence) object;
      if (that.length() != length()) return false;
      int bx = that.readIndex();
      for (int i = readPos; i < writePos; i++) {
         if (byteAt(i) != that.byteAt(bx++)) return false;
      }
      return true;
   }

   /** Folds the case of ASCII letters, like equals of the content-comparable buffers. */
   @Override public int hashCode() {
      if (hash == 0 || hashReadPos != readPos || hashWritePos != writePos) {
         int h = 0;
         for (int i = writePos; i > readPos; i--) h = 31 * h + foldCase(byteAt(i - 1));
         hash = h == 0 ? -1 : h;
         hashReadPos = readPos;
         hashWritePos = writePos;
      }
      return hash;
   }

   private static byte foldCase(byte b) {
      return (97 <= b && b <= 122) ? (byte) (b - 32) : b;
   }

   /** Reads up to max bytes (all that fit when max is negative) into the writable space. */
   @Override public int readFrom(InputStream in, int max) throws IOException {
      int len = (max < 0 || max > writableLength()) ? writableLength() : max;
      byte[] buf = new byte[len];
      int n = in.read(buf, 0, len);
      if (n > 0) {
         putBytes(writePos, buf, 0, n);
         setWriteIndex(writePos + n);
      }
      return n;
   }

   /** Writes the readable bytes and then clears the buffer. */
   @Override public void writeTo(OutputStream out) throws IOException {
      byte[] raw = array();
      if (raw != null) {
         out.write(raw, readPos, length());
      } else {
         for (int i = readPos; i < writePos; i++) out.write(byteAt(i));
      }
      clear();
   }

   /** A buffer over the same bytes, with the same indexes and access. */
   @Override public ByteSequence duplicate() {
      if (this instanceof ByteSequence.ContentComparable)
         return new ByteArrayBuffer.HashableByteArrayBuffer(array(), readPos, length(), access);
      return new ByteArrayBuffer(array(), readPos, length(), access);
   }

   /** A view of length bytes from offset, in the indexes of this buffer. */
   @Override public ByteSequence slice(int offset, int length) {
      return new SlicedBuffer(this, -1, offset, offset + length, isReadOnly() ? 1 : 2);
   }

   @Override public String toString() {
      if (cachedString != null) return cachedString;
      byte[] bytes = new byte[length()];
      for (int i = 0; i < bytes.length; i++) bytes[i] = byteAt(readPos + i);
      try {
         return new String(bytes, Charsets.DEFAULT_CHARSET);
      } catch (UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }
}
