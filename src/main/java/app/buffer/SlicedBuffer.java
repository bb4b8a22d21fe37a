/*
 * Presents a window onto another ByteSequence. It holds a duplicate of that sequence and keeps its
 * own read, write and mark positions. Byte access, copies, puts, capacity and read-only state all
 * go to the source by absolute index, so writes through the window change the source's bytes.
 * setSource and setRange re-aim one instance at new data. compact is a no-op, because the bytes
 * belong to the source.
 */
package app.buffer;

public class SlicedBuffer extends AbstractBuffer{

   /**
    * Left null by the no-argument constructor until setSource is called; toString reports that
    * state as "INVALID".
    */
   ByteSequence source;

   /**
    * The third and fourth index arguments become the read and write positions, and the second
    * becomes the mark.
    */
   public SlicedBuffer(ByteSequence source,int createMarkedReadPosition,
                       int i,int j,int a) {
      super( 2 , !source.isImmutable() );
      this.source = source.duplicate();
      setWriteIndex(j);
      setMarkedReadPosition(i);
      setMarkIndex(createMarkedReadPosition);
      this.access = a;
   }

   public SlicedBuffer(ByteSequence source){
      super( 2 , !source.isImmutable() );
      this.source = source.duplicate();
      setWriteIndex(source.writeIndex());
      setMarkedReadPosition(source.readIndex());
      setMarkIndex(source.markIndex());
      // 1 for a read-only source, 2 otherwise
      this.access = source.isReadOnly() ? 1 : 2;
   }

   public SlicedBuffer(){
      super( 2 , true );
   }


   @Override public byte[] array() {
      return source.array();
   }


   @Override public boolean isView() {
      return true;
   }

   @Override public void setByte(int index,byte value) {
      source.setByte(index,value);
   }

   @Override public int copyTo(int index,byte[] value,int size,int length) {
      return source.copyTo(index,value,size,length);
   }

   /**
    * Returns a duplicate of the source, with the source's own positions rather than this window's.
    */
   @Override public ByteSequence duplicate() {
      return source.duplicate();
   }


   /**
    * Leaves an empty window at the source's read index, with no mark.
    */
   @Override public void clear() {
      setMarkIndex(-1);
      setMarkedReadPosition(0);
      setWriteIndex(source.readIndex());
      setMarkedReadPosition(source.readIndex());
   }

   /**
    Compares based on Slice identity or on array contents.
    */
   @Override public boolean equals(Object other) {
      // A non-slice sequence decides equality by its own equals, called with this slice as the
      // argument.
      return this==other  ||
             (other instanceof ByteSequence && !(other instanceof SlicedBuffer) &&
              ((ByteSequence)other).equals(this)) ||
             super.equals(other);
   }

   /**
    * The access value is switched to 2 while the positions are set and restored afterwards. The
    * read position is zeroed before the write index moves.
    */
   public void setRange(int i,int j) {
      int mod = access;
      access = 2;
      setMarkedReadPosition(0);
      setWriteIndex(j);
      setMarkedReadPosition(i);
      setMarkIndex(-1);
      access = mod;
   }

   @Override public void compact() {
      // Do nothing.
   }

   /**
    * Replaces the source and copies its write, read and mark positions. Access is then set to 1
    * for a read-only source and 2 otherwise.
    */
   public void setSource(ByteSequence src) {
      access = 2;
      source = src.duplicate();
      setMarkedReadPosition(0);
      setWriteIndex(src.writeIndex());
      setMarkedReadPosition(src.readIndex());
      setMarkIndex(src.markIndex());
      this.access = src.isReadOnly() ? 1 : 2;
   }


   @Override public int capacity() {
      return source.capacity();
   }

   @Override public int copyFrom(int index, ByteSequence b) {
      return source.copyFrom(index , b);
   }

   @Override public int putBytes(int off , byte[] buf , int start , int len) {
      return source.putBytes(off,buf,start,len);
   }



   /**
    * The offset is passed to the source unchanged, not shifted by this window's read index.
    */
   @Override public ByteSequence slice(int offset , int len) {
      return source.slice(offset , len);
   }


   @Override public String toString() {
      if ( source==null ) return "INVALID";
      return super.toString();
   }


   @Override public boolean isReadOnly() {
      return source.isReadOnly();
   }


   @Override public byte byteAt(int index){
      return source.byteAt(index);
   }
  



   static public class HashableSlicedBuffer extends SlicedBuffer implements ByteSequence.ContentComparable{

      /**
       * Equality is decided by the other sequence's contentEquals, falling back to the slice
       * rules.
       */
      @Override public boolean equals(Object other) {
         return this==other  ||
                (other instanceof ByteSequence &&
                 ((ByteSequence)other).contentEquals(this)) ||
                super.equals(other);
      }

      public HashableSlicedBuffer(ByteSequence bs){
         super( bs );
      }

   }

}
