/*
 * Declares a named channel over a source object that moves bytes to and from ByteSequence values,
 * lets callers seek, skip and reset the position, compares sequences under a given encoding, and
 * is flushed and closed when done.
 */
package app.buffer;

import java.io.IOException;

public interface BufferChannel{

   public String getName();

   public int length();

   public Object getSource();

   public boolean isOpen();

   public void close();

   public boolean seek(long pos);
   public boolean isEmpty();

   public boolean isReadable();

   public int writeFrom(ByteSequence b);

   public void flush() throws IOException;

   public int compareWith(ByteSequence a, ByteSequence b, ByteSequence encoding);

   public int readInto(ByteSequence source) throws IOException;

   public void reset();

   public boolean skip(long len);
   public boolean hasRemaining();
   public String toText();


}
