/*
 * Draws a needle bitmap into a reusable offscreen buffer and hands it to a BitmapCallback. The
 * needle is rotated by an azimuth passed to update minus a target angle from an
 * OrientationListener. update also stores a value that isUsable checks, then draws at once or
 * stops. start attaches the listener, whose angle changes go through setTargetAngle to queue one
 * RedrawTask on a Handler. Painting and the buffer read in getFrame share the lock object, while
 * state changes synchronize on the instance. recycle frees every bitmap, and ensureBitmaps decodes
 * them again on the next draw.
 */
package app.map;

import app.device.LockScreenState;
import app.format.FormatUtils;
import settings.AppPreferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;

import jp.co.welrirel.android.emopar.R;

public class CompassRenderer {
    private Bitmap buffer;
    private Canvas canvas;
    private final Context context;
    private Bitmap invertedImage;
    /**
     * Guards painting into canvas and the buffer read in getFrame; it is a separate monitor from
     * the instance that the synchronized methods lock.
     */
    private final Object lock = new Object();
    private Bitmap normalImage;
    private BitmapCallback listener;
    private Handler handler;
    private OrientationListener sensor;
    private double azimuth = 0.0d;
    private float lastTimestamp = 0.0f;
    private double targetAngle = 0.0d;
    /**
     * One reused task, so removeCallbacks in setTargetAngle and stop can find and drop the pending
     * post.
     */
    private RedrawTask redrawTask = new RedrawTask();

    public interface BitmapCallback {
        void onFrame(Bitmap bitmap);
    }

    public CompassRenderer(Context context) {
        this.context = context;
    }

    public class RedrawTask implements Runnable {
        public RedrawTask() {
        }

        @Override // java.lang.Runnable
        public void run() {
            CompassRenderer.this.drawFrame();
            if (CompassRenderer.this.listener != null) {
                // getFrame returns null when the renderer is not usable or the buffer is gone, so
                // onFrame can receive null.
                CompassRenderer.this.listener.onFrame(CompassRenderer.this.getFrame());
            }
        }
    }

    private synchronized void drawFrame() {
        ensureBitmaps();
        // Rotates about the bitmap centre: move the centre to the origin, rotate by azimuth minus
        // targetAngle degrees, then move back. For a 100x100 needle with azimuth 90 and
        // targetAngle 30, the image turns 60 degrees around (50, 50); odd sizes lose half a pixel
        // to integer division.
        Matrix matrix = new Matrix();
        int width = this.normalImage.getWidth() / 2;
        int height = this.normalImage.getHeight() / 2;
        matrix.postTranslate((float) (-width), (float) (-height));
        matrix.postRotate((float) (this.azimuth - this.targetAngle));
        matrix.postTranslate((float) width, (float) height);
        synchronized (this.lock) {
            boolean invert = AppPreferences.getInstance().getBoolean("VIVID_INVERT_ICON", false);
            // Clearing first stops earlier rotations from showing through the needle's transparent
            // corners.
            this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            this.canvas.drawBitmap(invert ? this.invertedImage : this.normalImage, matrix, null);
        }
    }

    /**
     * normalImage must load before buffer, because the buffer takes its size. After recycle nulls
     * the fields, the next call rebuilds all four.
     */
    private synchronized void ensureBitmaps() {
        if (this.normalImage == null) {
            this.normalImage = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.compass_needle_icon);
        }
        if (this.invertedImage == null) {
            this.invertedImage = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.compass_needle_icon_inv);
        }
        if (this.buffer == null) {
            this.buffer = Bitmap.createBitmap(this.normalImage.getWidth(), this.normalImage.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (this.canvas == null) {
            this.canvas = new Canvas(this.buffer);
        }
    }

    private boolean isSteady() {
        // True when the rounded value from the last update is under 500; a steady renderer counts
        // as not usable.
        return FormatUtils.roundDistance(this.lastTimestamp) < 500.0f;
    }

    private boolean isUsable() {
        // Requires a non-steady reading and a lock screen type other than 1; start, update and
        // getFrame all check this.
        return !isSteady() && LockScreenState.getLockScreenType(this.context) != 1;
    }

    private synchronized void setTargetAngle(double d) {
        this.targetAngle = d;
        Handler currentHandler = this.handler;
        if (currentHandler != null) {
            // Dropping the queued task first collapses a burst of angle changes into one pending
            // redraw.
            currentHandler.removeCallbacks(this.redrawTask);
            this.handler.post(this.redrawTask);
        }
    }

    public Bitmap getFrame() {
        if (!isUsable()) {
            return null;
        }
        Bitmap bitmap = this.buffer;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        synchronized (this.lock) {
            // Re-read under lock, so the reference is taken while drawFrame is not painting; later
            // frames still draw into this same bitmap.
            bitmap = this.buffer;
        }
        return bitmap;
    }

    public synchronized void recycle() {
        // canvas is dropped along with buffer, so ensureBitmaps builds a new canvas around the new
        // buffer.
        if (this.canvas != null) {
            this.canvas = null;
        }
        Bitmap bitmap = this.buffer;
        if (bitmap != null) {
            bitmap.recycle();
            this.buffer = null;
        }
        Bitmap normal = this.normalImage;
        if (normal != null) {
            normal.recycle();
            this.normalImage = null;
        }
        Bitmap inverted = this.invertedImage;
        if (inverted != null) {
            inverted.recycle();
            this.invertedImage = null;
        }
    }

    public synchronized void update(float f, double d) {
        this.lastTimestamp = f;
        this.azimuth = d;
        // An unusable reading ends sensor updates; a usable one redraws right away on the calling
        // thread, not through the Handler.
        if (!isUsable()) {
            stop();
        } else {
            drawFrame();
        }
    }

    public synchronized void start(Context context, BitmapCallback bitmapCallback) {
        // A non-null sensor marks an active session, so a repeat call keeps the first listener and
        // Handler.
        if (this.sensor != null) {
            return;
        }
        if (!isUsable()) {
            return;
        }
        this.listener = bitmapCallback;
        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one, and RedrawTask runs there.
        this.handler = new Handler();
        OrientationListener orientationListener = new OrientationListener(context);
        this.sensor = orientationListener;
        orientationListener.startListening(new OrientationListener.OrientationCallback() {
            @Override
            public void onValues(float[] values) {
            }

            @Override
            public void onAngleChanged(double d) {
                CompassRenderer.this.setTargetAngle(d);
            }
        });
    }

    /**
     * Only acts when started; listener is left in place, and the next start overwrites it.
     */
    public synchronized void stop() {
        if (this.sensor != null) {
            this.sensor.stopListening();
            this.handler.removeCallbacks(this.redrawTask);
            this.handler = null;
            this.sensor = null;
        }
    }
}
