/*
 * Holds bytes in a plain array and exposes them through the read, write and mark positions kept by
 * AbstractBuffer. Readers take bytes from the read index up to the write index. Writers fill the
 * array at the write index, either from streams or from other sequences. Hashing and contentEquals
 * ignore ASCII letter case, and the cached hash is dropped or recomputed whenever bytes or
 * positions change. HashableByteArrayBuffer narrows equality to that case-insensitive comparison
 * alone.
 */
package app.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayBuffer extends AbstractBuffer{

   /**
    * Backing store; capacity() is its length, and wrapArray or wrapRange can replace it.
    */
   protected byte[] bytes;



   public ByteArrayBuffer( byte[] bytes , int from , int to , int mod ){
      super( 2 , false );
      this.bytes = bytes;
      setWriteIndex( from+to );
      setMarkedReadPosition( from );
      this.access = mod;
   }
   

   public ByteArrayBuffer(byte[] bytes) {
      this(bytes, 0, bytes.length, 2 );
   }

   /**
    * Starts with a zeroed array of the given size and then drops the write index to 0, so the
    * buffer is empty but has that full capacity for writing.
    */
   public ByteArrayBuffer(int length) {
      this(new byte[length],0,length,2);
      setWriteIndex(0);
   }
  

   /**
    * Keeps the source string as the cached text so it need not be decoded back from the bytes.
    */
   public ByteArrayBuffer(String string) {
      super( 2 , false );
      bytes = ByteUtils.toBytes(string);
      setMarkedReadPosition(0);
      setWriteIndex(bytes.length);
      this.access = 0;
      this.cachedString = string;
   }
   




   /** @return Returns the underlying byte array. */
   @Override public byte[] array() {
      return bytes;
   }


   /**
    * Compares the readable bytes ignoring the case of ASCII letters
    * (lower-case letters are shifted to upper-case before comparing).
    */
   @Override public boolean contentEquals(ByteSequence that) {

      if ( that == this ) return true;

      if ( that==null ||
           that.length() != length() ) return false;

      // Shortcut: if both sides already hold a nonzero cached hash and the hashes differ, the
      // contents cannot match. This side's hashCode() may recompute its hash first.
      if ( hash!=0 &&
           that instanceof AbstractBuffer &&
           ((AbstractBuffer)that).hash!=0 &&
           hashCode()!= that.hashCode() ) return false;

      // Both sequences are walked backwards from their write indices. Lengths are already equal,
      // so the two walks end together.
      int ix = readIndex();
      int bx = that.writeIndex();
      byte[] thatraw = that.array();


      // Without a backing array, the other side is read through byteAt. Otherwise its array is
      // indexed directly.
      if ( thatraw==null ){
         for ( int i=writeIndex();
               i>ix;
               i-- ){
            byte v1 = bytes[i-1];
            byte v2 = that.byteAt( --bx );
            if ( v1!=v2 ){
               if (97<=v1 && v1<=122)
                  v1 = (byte)(v1-32);
               if (97<=v2 && v2<=122)
                  v2 = (byte)(v2-32);
               if ( v1!=v2 ) return false; }
         }
      }

      else{
         for ( int i=writeIndex();
               i>ix;
               i-- ){
            byte v1 = bytes[i-1];
            byte v2 = thatraw[ --bx ];
            if ( v1!=v2 ){
               if (97<=v1 && v1<=122)
                  v1 = (byte)(v1-32);
               if (97<=v2 && v2<=122)
                  v2 = (byte)(v2-32);
               if ( v1!=v2 ) return false; }
         }
      }
  
      return true; 
   }




   @Override public void setByte(int pos,byte b) {
      // Clearing the cached hash makes the next hashCode() recompute it.
      hash = 0;
      bytes[pos] = b;
   }

   /**
    * Copies a section of source bytes to the destination.
    */
   @Override public int copyTo(int from,byte[] dst,int to,int len) {
      // Clamps the copy to the end of the array. With capacity 10, from 8 and len 5, only 2 bytes
      // are copied. With from 10 the length becomes 0 and -1 is returned.
      if ((from+len)  > capacity()) {
         len = capacity() - from;
         if ( len == 0 ) return -1;
      }
      if ( len < 0 ) return -1;
      ByteUtils.copyBytes(bytes,from,dst,to,len);
      return len;
   }


   @Override public int readFrom(InputStream in,int len) throws IOException {
      // A negative or oversized request is cut to the free space after the write index.
      if ( len<0 || len>writableLength() )
         len = writableLength();
      // w is where the next read lands, cnt is the total read so far, and p is the space still
      // asked for.
      int w = writeIndex(), cnt = 0, n = 0, p = len;
      while (cnt < len) {
         n = in.read(bytes,w,p);
         if (n < 0) break;
         if (n > 0){
            w += n;
            cnt += n;
            p -= n;
            // The write index advances after each chunk, so bytes already read stay visible even
            // if a later read throws.
            setWriteIndex(w);
         }
         // Once the stream reports no more bytes available, the loop stops instead of calling read
         // again.
         if ( in.available() <= 0 )
            break;
      }
      // Returns -1 only when end of stream came before any byte was read. A partial read returns
      // its count.
      if ( n<0 && cnt==0 ) return -1;
      return cnt;
   }



   @Override public boolean equals(Object object) {
      if (object == this)
         return true;

      if (object == null ||
          !(object instanceof ByteSequence) ) return false;

      // ContentComparable sequences get the case-insensitive comparison. All others are compared
      // byte for byte below.
      if (object instanceof ByteSequence.ContentComparable)
         return contentEquals((ByteSequence)object);

      ByteSequence that = (ByteSequence)object;

      if (that.length() != length())
         return false;

      // This shortcut compares the cached hash fields directly, without recomputing them.
      if ( hash!=0 &&
           object instanceof AbstractBuffer &&
           ((AbstractBuffer)object).hash!=0 &&
           hash!= ((AbstractBuffer)object).hash ) return false;

      int ix = readIndex();
      int bx = that.writeIndex();
      for (int i=writeIndex();i>ix;i--)
         if (bytes[i-1] != that.byteAt(--bx))
            return false;
      return true;
   }



   /**
    * Wraps the given byte array, setting the writeNdx to
    * the length of the array and the readNdx to the first byte of the
    * array.
    */
   public void wrapArray(byte[] b) {
      // Both checks must pass before the backing array is replaced.
      if ( isReadOnly() ) throw new IllegalStateException( "READONLY" );
      if ( isImmutable() ) throw new IllegalStateException( "IMMUTABLE" );
      this.bytes = b;
      setMarkedReadPosition( 0 );
      setWriteIndex( b.length );
   }


   @Override public void compact() {
      if ( isReadOnly() ) throw new IllegalStateException( "READONLY" );
      // Keeps bytes from the mark when one is set, otherwise from the read index. Example: no
      // mark, read index 4, write index 10: the 6 readable bytes move to offset 0, and the read
      // index becomes 0 and the write index 6.
      int i = markIndex() >= 0 ? markIndex() : readIndex();
      // When the start is already 0 there is nothing to shift.
      if (i > 0) {

         int s = writeIndex()-i;

         if (s > 0)
            ByteUtils.copyBytes(bytes,i,bytes,0,s);

         if ( markIndex() >0 )
            setMarkIndex( markIndex()-i );

         setMarkedReadPosition(readIndex()-i);
         setWriteIndex(writeIndex()-i);
      }
   }

   @Override public byte get() {
      // Reads at the current read position and advances it by one, with no check against the write
      // index.
      return bytes[readPos++];
   }

   /**
    * Wraps the given range of bytes. The resulting
    * ByteSequence will have readNdx set to i and writeNdx set to i+c.
    */
   public void wrapRange(byte[] b,int i,int c) {
      if ( isReadOnly() ) throw new IllegalStateException( "READONLY" );
      if ( isImmutable() ) throw new IllegalStateException( "IMMUTABLE" );
      this.bytes = b;
      clear();
      setMarkedReadPosition( i );
      setWriteIndex( i+c );
   }

   /**
    * Case-insensitive hash of the readable bytes, recomputed when no hash
    * is cached or the read or write index has moved since.
    */
   @Override public int hashCode() {
      // The cached value is reused only while it is nonzero and both positions still match those
      // recorded when it was computed.
      if ( (  hash!=0 &&
              ( hashReadPos == readPos &&
                hashWritePos == writePos ) ) == false ){
         hash = 0;
         int ix = readIndex();
         // Bytes are folded from last to first with lower-case letters raised to upper case. For
         // readable bytes "ab", 'b' gives 66, then 31*66 + 'A'(65) gives 2111.
         for (int i=writeIndex();i>ix;i--){
            byte b = bytes[i-1];
            if ( (97<=b && b<=122) ){
               b -= 32;
            }
            hash = 31*hash+b;
         }
         // 0 marks "no cached hash", so a real result of 0 is stored as -1.
         if ( hash==0 ) hash=-1;
         hashReadPos = readPos;
         hashWritePos = writePos;
      }
      return hash;
   }

   @Override public int capacity() {
      return bytes.length;
   }


   /**
    * Writes at an absolute position without moving the write index, and truncates at the end of
    * the array. It returns the number of bytes copied.
    */
   @Override public int copyFrom(int pos,ByteSequence that) {
      int l = 0;
      hash = 0;
      l = that.length();
      if ( (pos+l) > capacity() )
         l = capacity()-pos;

      // A sequence with a backing array is copied in bulk from its read index. Otherwise it is
      // copied one byte at a time through byteAt.
      byte[] raw = that.array();
      if ( raw!=null ){
         ByteUtils.copyBytes( raw , that.readIndex() , bytes , pos , l );
      }
      else if ( raw != null ){
         int t = that.readIndex();
         for (int i=0;i<l;i++,pos++,t++)
            setByte(pos,raw[t]);
      }
      else{
         int t = that.readIndex();
         for (int i=0;i<l;i++,pos++,t++)
            bytes[pos] = that.byteAt(t);
      }

      return l;
   }

   @Override public int writableLength() {
      return (bytes.length-writePos);
   }

   /**
    * Copies into an absolute offset, truncated to capacity, and returns the count actually copied.
    * The write index does not move.
    */
   @Override public int putBytes(int off , byte[] buf , int start , int len) {
      hash=0;
      if ( (off+len) > capacity() ) len = capacity()-off;
      ByteUtils.copyBytes(buf,start,bytes,off,len);
      return len;
   }

   /**
    * Sends every readable byte, then clears the buffer. A stream error is rethrown unchecked
    * before clear() runs.
    */
   @Override public void writeTo(OutputStream os) {
      try {
         os.write (bytes,readIndex(),length());
      } catch (Throwable e) {sneakyThrow( e );}
      clear();
   }

   @Override public byte byteAt(int i) {
      return bytes[i];
   }

   /** Rethrows any throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked, so a checked exception passes through methods that do not declare
      // it.
      throw (T) thrown;
   }



   /**
    * Its equals treats any ByteSequence with the same bytes, ignoring ASCII case, as equal.
    */
   static public class HashableByteArrayBuffer extends ByteArrayBuffer implements ByteSequence.ContentComparable{
      public HashableByteArrayBuffer(String s){
         super( s );
      }
      public HashableByteArrayBuffer(byte[] bytes , int from , int to , int mod ){
         super(bytes,from,to,mod);
      }
      @Override public boolean equals (Object o)
         {return o instanceof ByteSequence && contentEquals( (ByteSequence)o );}
   }
  



}
