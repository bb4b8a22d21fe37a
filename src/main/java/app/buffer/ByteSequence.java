package app.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A sequence of bytes with a read index, a write index and a mark. The readable bytes lie from the
 * read index up to the write index; indexes are positions in the underlying storage.
 */
public interface ByteSequence {

   /** Marks a sequence whose equals compares content ignoring the case of ASCII letters. */
   interface ContentComparable {
   }

   /** @return the underlying array, or null when there is none */
   byte[] array();

   byte byteAt(int index);

   void setByte(int index, byte value);

   /** Reads the byte at the read index and moves the read index on by one. */
   byte get();

   int readIndex();

   int writeIndex();

   /** @return the mark index, or -1 when no mark is set */
   int markIndex();

   int length();

   int capacity();

   int writableLength();

   boolean isReadOnly();

   boolean isImmutable();

   boolean isView();

   boolean contentEquals(ByteSequence that);

   int copyTo(int index, byte[] dst, int offset, int length);

   int copyFrom(int index, ByteSequence src);

   int putBytes(int index, byte[] src, int offset, int length);

   int readFrom(InputStream in, int max) throws IOException;

   void writeTo(OutputStream out) throws IOException;

   ByteSequence duplicate();

   ByteSequence slice(int offset, int length);

   void compact();

   void clear();
}
