/*
 * Prepares 112 by 112 images for a float-input TensorFlow Lite model and reads back one
 * probability per label. Before an image is written, computeStats takes the mean and standard
 * deviation of every red, green and blue value in the base class's pixels array. addPixelValue
 * then writes each channel as a standardized 4-byte float, and runInference fills a one-row array
 * that getProbability reads by label index. The statistics are static fields, so all instances
 * share the values from the last image.
 */
package app.imageclassifier;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class FloatImageClassifier extends ImageClassifier {

    /** Mean value of image data. */
    private static float imageMean = 127.5f;

    /** Standard deviation value of image data. */
    private static float imageStd = 63.75f;

    /** An array to hold inference results, to be feed into Tensorflow Lite as outputs. */
    private float[][] labelProbArray = null;

    /**
     * Initializes a {@code FloatImageClassifier}.
     *
     */
    public FloatImageClassifier(Context context) throws IOException {
        super(context);
        int size = getNumLabels();
        // Sized only after super returns, because getNumLabels reads the label list that the base
        // constructor loads; row 0 is the single batch entry.
        labelProbArray = new float[1][size];
    }

    @Override
    protected void computeStats(final Bitmap bitmap) {
        float mean = 0.0f;
        float mean2 = 0.0f;
        for (int val : pixels) {
            int r = (val >> 16) & 0xFF;
            int g = (val >> 8) & 0xFF;
            int b = val & 0xFF;
            mean += r + g + b;
            mean2 = mean2 + (float) Math.pow(r, 2) + (float) Math.pow(g, 2) + (float) Math.pow(b, 2);
        }
        mean /= getImageSizeX() * getImageSizeY() * 3;
        // Square root of the mean of squares minus the squared mean; a uniform gray image of value
        // 100 gives sqrt(10000 - 10000) = 0.
        float std = (float) Math.sqrt(mean2 / (getImageSizeX() * getImageSizeY() * 3) - (float) Math.pow(mean, 2));
        float minstd = 1.0f / (float) Math.sqrt(getImageSizeX() * getImageSizeY() * 3);
        // For 37632 channel values the floor is about 0.00515, so addPixelValue never divides by
        // zero; the negated test also catches NaN from a slightly negative float variance.
        if (!(std >= minstd)) {
            std = minstd;
        }
        imageMean = mean;
        imageStd = std;
    }

    @Override
    protected void addPixelValue(final int pixelValue) {
        imgData.putFloat((((pixelValue >> 16) & 0xFF) - imageMean) / imageStd);
        imgData.putFloat((((pixelValue >> 8) & 0xFF) - imageMean) / imageStd);
        imgData.putFloat(((pixelValue & 0xFF) - imageMean) / imageStd);
    }

    @Override
    protected int getNumBytesPerChannel() {
        return 4;
    }

    @Override
    protected String getModelPath() {
        return graphDir + "emopa_graph.tflite";
    }

    @Override
    protected String getLabelPath() {
        return graphDir + "emopa_graph_label_strings.txt";
    }

    @Override
    protected int getImageSizeX() {
        return 112;
    }

    @Override
    protected int getImageSizeY() {
        return 112;
    }

    @Override
    protected float getProbability(int labelIndex) {
        return labelProbArray[0][labelIndex];
    }

    @Override
    protected void runInference() {
        interpreter.run(imgData, labelProbArray);
    }
}
