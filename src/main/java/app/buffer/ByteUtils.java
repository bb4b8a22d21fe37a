package app.buffer;

import buffer.Charsets;

public abstract class ByteUtils{

   public static void copyBytes(byte[] src, int s, byte[] dst, int d, int l){
      // System.arraycopy handles overlapping ranges in one array, which compact relies on.
      System.arraycopy(src,s,dst,d,l);
   }
   

   /** Encodes with the default charset, falling back to the platform charset. */
   public static byte[] toBytes(String string) {
      try {
         // Any failure falls back to the platform default charset.
         return string.getBytes(Charsets.DEFAULT_CHARSET);
      }
      catch (Exception e) {
         return string.getBytes();
      }
   }

}
