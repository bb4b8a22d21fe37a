package classifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import app.imageclassifier.FloatImageClassifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Classifies a photo with the app's TensorFlow Lite model (FloatImageClassifier). The photo is
 * scaled to the model's input of 112 x 112 pixels; the listener hears when the model is ready
 * (onDetect) and each result (onClassify).
 */
public class Classifier {
    private static final int INPUT_SIZE = 112;

    public interface ClassifierListener {
        void onDetect(int imageId, long elapsedMs);

        void onClassify(int imageId, ClassifyResult result);
    }

    /**
     * Returns the results, empty when the model can't be loaded.
     */
    public Collection classify(Context context, Bitmap bitmap, ClassifierListener listener) {
        List results = new ArrayList();
        long start = SystemClock.uptimeMillis();
        FloatImageClassifier model;
        try {
            model = new FloatImageClassifier(context);
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            return results;
        }
        listener.onDetect(0, SystemClock.uptimeMillis() - start);
        try {
            Bitmap input = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true);
            long begin = SystemClock.uptimeMillis();
            List recognitions = model.recognizeImage(input);
            if (input != bitmap) {
                input.recycle();
            }
            if (recognitions != null && !recognitions.isEmpty()) {
                ClassifyResult result = new ClassifyResult(recognitions, SystemClock.uptimeMillis() - begin);
                results.add(result);
                listener.onClassify(0, result);
            }
        } finally {
            model.close();
        }
        return results;
    }
}
