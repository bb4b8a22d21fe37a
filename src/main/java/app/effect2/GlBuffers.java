/*
 * Copies float and short arrays into direct, native-byte-order buffers sized exactly to the array,
 * the layout native graphics APIs read.
 */
package app.effect2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class GlBuffers {

    public static FloatBuffer toFloatBuffer(float[] floats) {
        // Size in bytes is element count times element width, e.g. 12 floats take 48 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(floats.length * Float.BYTES);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(floats);
        // After put the position sits at the end, so rewinding to 0 lets the reader start at the
        // first element.
        floatBuffer.position(0);
        return floatBuffer;
    }

    public static ShortBuffer toShortBuffer(short[] shorts) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(shorts.length * Short.BYTES);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.put(shorts);
        shortBuffer.position(0);
        return shortBuffer;
    }

}
