/*
 * Keeps a bitmap only through a weak reference, alongside a rectangle, and builds new bitmaps on
 * demand: a crop to that rectangle, optionally scaled to a given size. Every getter yields null
 * once the bitmap has been reclaimed. Instances pass through a Parcel as the bitmap followed by
 * the rectangle.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class ClippedBitmap implements Parcelable {
   /**
    * Does not keep the bitmap alive; after it is collected, get() returns null.
    */
   public final WeakReference bitmapRef;
   public final Rect bounds;
   public ClippedBitmap(Bitmap bitmap, Rect bounds) {
      this.bitmapRef = new WeakReference(bitmap);
      this.bounds = bounds;
   }

   /**
    * Shares the same reference object and the same Rect instance with ob.
    */
   public ClippedBitmap(ClippedBitmap ob) {
      this.bitmapRef = ob.bitmapRef;
      this.bounds = ob.bounds;
   }

   /**
    * Width and height come from the rectangle edges: bounds (10, 20, 110, 70) crops a 100 by 50
    * region starting at x 10, y 20. Bitmap.createBitmap throws IllegalArgumentException when that
    * region leaves the source or has zero width or height.
    */
   public Bitmap getCroppedBitmap() {
      Bitmap originalBitmap = (Bitmap)this.bitmapRef.get();
      int left = this.bounds.left;
      int top = this.bounds.top;
      int width = this.bounds.right - this.bounds.left;
      int height = this.bounds.bottom - this.bounds.top;
      return originalBitmap != null ? Bitmap.createBitmap(originalBitmap, left, top, width, height) : null;
   }

   public Bitmap getScaledBitmap(int expandedSize, int collapsedSize) {
      return this.scaleBitmap(expandedSize, collapsedSize, false);
   }

   /**
    * Crops first, then scales the crop to expandedSize by collapsedSize pixels, so each call makes
    * two new bitmaps.
    */
   public Bitmap scaleBitmap(int expandedSize, int collapsedSize, boolean filter) {
      Bitmap bitmap = this.getCroppedBitmap();
      bitmap = bitmap != null ? Bitmap.createScaledBitmap(bitmap, expandedSize, collapsedSize, filter) : null;
      return bitmap;
   }

   public Bitmap getOriginalBitmap() {
      return (Bitmap)this.bitmapRef.get();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The order must match the private constructor: bitmap first, then bounds.
      dest.writeParcelable((Bitmap)this.bitmapRef.get(), flags);
      dest.writeParcelable(this.bounds, flags);
   }

   private ClippedBitmap(Parcel in) {
      Bitmap bitmap = (Bitmap)in.readParcelable(Bitmap.class.getClassLoader());
      this.bitmapRef = new WeakReference(bitmap);
      this.bounds = (Rect)in.readParcelable(Rect.class.getClassLoader());
   }

   public static final Creator CREATOR = new Creator() {
      @Override
      public ClippedBitmap createFromParcel(Parcel in) {
         return new ClippedBitmap(in);
      }

      @Override
      public ClippedBitmap[] newArray(int size) {
         return new ClippedBitmap[size];
      }
   };
}
