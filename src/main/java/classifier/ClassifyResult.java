package classifier;

import java.util.List;

/**
 * One classified image: the model's recognitions (app.imageclassifier.ImageClassifier.Recognition)
 * and how long the inference took.
 */
public class ClassifyResult {
    public final List recognitions;
    public final long durationMs;

    public ClassifyResult(List recognitions, long durationMs) {
        this.recognitions = recognitions;
        this.durationMs = durationMs;
    }
}
