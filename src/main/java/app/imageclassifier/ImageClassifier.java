package app.imageclassifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for TensorFlow Lite classifiers. Subclasses fix the input size, bytes per channel, pixel
 * encoding, file paths and output array. This class loads, preprocesses, runs inference and
 * collects results. The input buffer and pixel array are reused, so one instance must not classify
 * two bitmaps at once.
 */
public abstract class ImageClassifier {

    /** Tag for the {@link Log}. */
    private static final String TAG = "TfLiteCameraDemo";

    /** Labels corresponding to the output of the vision model. */
    private List labels;

    /** An instance of the driver class to run model inference with Tensorflow Lite. */
    protected Interpreter interpreter;
    /**
     * Kept so reset() can build a new interpreter from the same mapping without reading the file
     * again.
     */
    private MappedByteBuffer modelBuffer;

    /** A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs. */
    protected ByteBuffer imgData = null;

    /** The app's files/graph/ folder, where the model and label files are unpacked. */
    protected final String graphDir;

    /** Options used to create the interpreter. */
    private final Interpreter.Options interpreterOptions = new Interpreter.Options();

    /**
     * Initializes a {@code ImageClassifier}.
     *
     */
    ImageClassifier(Context context) throws IOException {
        graphDir = context.getFilesDir() + "/graph/";
        // These steps call subclass getters during base construction, before any subclass field is
        // assigned.
        modelBuffer = loadModelFile();
        interpreter = new Interpreter(modelBuffer, interpreterOptions);
        labels = loadLabelList();
        // For the float subclass this is 4 * 112 * 112 * 3 = 150528 bytes.
        int size = getNumBytesPerChannel() * getImageSizeX() * getImageSizeY() * 3;
        imgData = ByteBuffer.allocateDirect(size);
        imgData.order(ByteOrder.nativeOrder());
        Log.d(TAG, "Created a Tensorflow Lite Image Classifier.");
    }

    /** Reads the label list from the label file. */
    private List loadLabelList() throws IOException {
        // Each line, blank ones included, becomes one label. Line i names output index i, so the
        // file must follow the model's output order.
        List labelList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(getLabelPath()));

        String line;
        while ((line = reader.readLine()) != null) {
            labelList.add(line);
        }
        reader.close();
        return labelList;
    }

    /**
     * Sized while the base class is constructed, so the getImageSizeX/Y overrides must not rely on
     * subclass fields.
     */
    protected int[] pixels = new int[getImageSizeX() * getImageSizeY()];

    /** Writes Image data into a {@code ByteBuffer}. */
    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        if (imgData == null) {
            return;
        }
        ((Buffer) imgData).rewind();

        // The bitmap should be exactly getImageSizeX() by getImageSizeY(). More pixels than the
        // array throws. Fewer leaves the previous image's pixels in the tail.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Must run before the loop, because addPixelValue may use statistics computed here for the
        // same image.
        computeStats(bitmap);

        // Convert the image to floating point.
        int pixel = 0;
        long startTime = SystemClock.uptimeMillis();
        // Pixels are read in array order; each call appends one pixel's channels at imgData's
        // current position.
        for (int i = 0; i < getImageSizeX(); ++i) {
            for (int j = 0; j < getImageSizeY(); ++j) {
                final int val = pixels[pixel++];
                addPixelValue(val);
            }
        }
        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG, "Timecost to put values into ByteBuffer: " + (endTime - startTime));
    }

    protected abstract void computeStats(final Bitmap bitmap);

    protected abstract void addPixelValue(int pixelValue);


    /** Memory-maps the model file at getModelPath(). */
    private MappedByteBuffer loadModelFile() throws IOException {
        Log.d(TAG, "Loading " + getModelPath());
        FileInputStream inputStream = new FileInputStream(getModelPath());
        FileChannel fileChannel = inputStream.getChannel();
        long fileSize = fileChannel.size();
        // The mapping stays valid after the channel is closed.
        MappedByteBuffer mappedByteBuffer =  fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
        fileChannel.close();
        return mappedByteBuffer;
    }

    protected abstract int getNumBytesPerChannel();

    protected abstract String getModelPath();

    protected abstract String getLabelPath();

    protected abstract int getImageSizeX();

    protected abstract int getImageSizeY();
    /** Reinitializes the Tflite interpreter. */
    private void recreateInterpreter() {
        // Does nothing after close(), which nulls the interpreter.
        if (interpreter != null) {
            interpreter.close();
            interpreter = new Interpreter(modelBuffer, interpreterOptions);
        }
    }

    /** Runs inference and returns the classification results. */
    public List recognizeImage(final Bitmap bitmap) {
        if (interpreter == null) {
            Log.e(TAG, "Image classifier has not been initialized; Skipped.");
            return null;
        }

        // Preprocess the image data from 0-255 int to normalized float based
        // on the provided parameters.
        convertBitmapToByteBuffer(bitmap);

        // Run the inference call.
        long startTime = SystemClock.uptimeMillis();
        runInference();
        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG, "Timecost to run model inference: " + (endTime - startTime));

        // Collect a result for every label.
        ArrayList recognitions = new ArrayList();
        // One entry per label, in label order and unsorted. The id is the index as a string, with
        // no location. The label count must not exceed the model's output width.
        for (int i = 0; i < getNumLabels(); ++i) {
            recognitions.add( new Recognition("" + i, (String) labels.get(i), getProbability(i), null));
        }
        return recognitions;
    }


    protected int getNumLabels() {
        return labels.size();
    }

    protected abstract float getProbability(int labelIndex);

    /** Closes tflite to release resources. */
    public void close() {
        // After this, recognizeImage returns null and reset() has no effect.
        interpreter.close();
        interpreter = null;
        modelBuffer = null;
    }

    protected abstract void runInference();

    public void reset() {
        recreateInterpreter();
    }

    public class Recognition {
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        private final String id;

        /** Display name for the recognition. */
        private final String title;

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        private final Float confidence;

        /** Optional location within the source image for the location of the recognized object. */
        private RectF location;

        public Recognition(
                final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public Float getConfidence() {
            return confidence;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            // Joins the non-null parts. For example, id "3", title "t" and confidence 0.875f give
            // "[3] t (87.5%)". The decimal separator follows the default locale.
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                resultString += String.format(Locale.getDefault(), "(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }
}
