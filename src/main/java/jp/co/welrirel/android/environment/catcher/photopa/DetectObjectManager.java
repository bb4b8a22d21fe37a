/*
 * Classifies a list of photos one by one on a background thread and reports at most one label per
 * photo. start() runs DetectThread, which works through the items from nextIndex. For each photo
 * it decodes the image from MediaStore, applies its EXIF rotation and runs the Classifier. It
 * keeps the top recognition of each result only if its confidence is 0.93 or more. Confidences are
 * summed per label, the label with the largest sum wins, and the winner goes to onDetected along
 * with the photo's date taken. stop() makes the thread leave after the current photo,
 * getRemaining() returns the unprocessed tail, and onFinished fires only after the last item.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.device2.Logger2;
import app.imageclassifier.ImageClassifier;

import classifier.ClassifyResult;
import classifier.Classifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DetectObjectManager {
    /**
     * These labels are reported only when they also have the largest sum of confidences of 0.98 or
     * more.
     */
    private static final ArrayList ignoredLabels = new ArrayList(Arrays.asList(
            "スキー場", "誕生日ケーキ", "ラーメン", "ハンバーグ", "カレー", "犬", "バイク"));

    private Context context;
    private ArrayList items;
    /**
     * Advanced by the detect thread after each item, whether or not classification produced
     * anything; getRemaining and a restarted thread both continue from it.
     */
    private int nextIndex = 0;
    private DetectThread detectThread;

    DetectObjectManager(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Sorts each result's recognitions in place, highest first, and counts only the top one.
     * Example: results whose tops are cat 0.95, cat 0.99 and dog 0.90 give {cat: scoreSum 1.94,
     * highScoreSum 0.99}; dog is logged but dropped.
     */
    private HashMap buildResults(Collection results) {
        HashMap<String,ScoreAccumulator> scores = new HashMap<>();
        StringBuilder log = new StringBuilder();
        for (Object r : results) {
            List<ImageClassifier.Recognition> recs = ((ClassifyResult)r).recognitions;
            Collections.sort(recs, (a,b) -> compareScore(a,b));
            log.append(recs.get(0).getTitle());
            log.append(":");
            log.append(recs.get(0).getConfidence());
            log.append(", ");
            if (recs.get(0).getConfidence() < 0.93F) {
                continue;
            }
            ImageClassifier.Recognition rec = recs.get(0);
            if (!scores.containsKey(rec.getTitle())) {
                scores.put(rec.getTitle(), new ScoreAccumulator());
            }
            scores.get(rec.getTitle()).add(rec.getConfidence());
        }
        Logger2.debug("DetectObjectManager", "result:" + log.toString());
        return scores;
    }

    private static int compareScore(ImageClassifier.Recognition a, ImageClassifier.Recognition b) {
        // Comparing b to a gives descending order, so index 0 holds the highest confidence.
        return b.getConfidence().compareTo(a.getConfidence());
    }

    /**
     * Opens the photo's MediaStore URI by mediaId, read-only, and closes the descriptor in
     * finally. Returns null on IOException, when no descriptor is returned, or when decoding
     * fails.
     */
    private Bitmap loadBitmap(ImageItem item) {
        try {
            Uri photoUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.mediaId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFile(photoUri, "r", null);
            if (pfd != null) {
                try {
                    return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                } finally {
                    pfd.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the file a second time because loadBitmap has already closed its descriptor. A null
     * result leaves the rotation at 0.
     */
    private ExifInterface loadExif(ImageItem item) {
        try {
            Uri photoUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.mediaId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFile(photoUri, "r", null);
            if (pfd != null) {
                try {
                    return new ExifInterface(pfd.getFileDescriptor());
                } finally {
                    pfd.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the items from nextIndex to the end. While the thread is running, this still includes
     * the item currently being classified.
     */
    ArrayList getRemaining() {
        ArrayList remaining = new ArrayList();
        for (int i = nextIndex; i < items.size(); i++) {
            remaining.add((ImageItem) items.get(i));
        }
        return remaining;
    }

    /**
     * Only clears the flag; the loop checks it before each item, so the photo in progress still
     * finishes and nextIndex still advances.
     */
    void stop() {
        if (detectThread != null) {
            detectThread.running = false;
        }
    }

    void start(DetectListener listener) {
        // If the thread is still alive, setting the flag back lets it carry on instead of starting
        // a second thread; the listener passed here is not used in that case.
        if (detectThread != null && detectThread.isAlive()) {
            detectThread.running = true;
        } else {
            detectThread = new DetectThread(listener);
            detectThread.start();
        }
    }


    static class ImageItem {
        private final String path;
        private final long dateTaken;
        private final long mediaId;

        ImageItem(String path, long dateTaken, long mediaId) {
            this.path = path;
            this.dateTaken = dateTaken;
            this.mediaId = mediaId;
        }
    }

    interface DetectListener {
        void onFinished();
        void onDetected(String word,long dateTaken);
    }

    /**
     * Example: add(0.95) then add(0.99) gives scoreSum 1.94 and highScoreSum 0.99. Values under
     * 0.93 change neither sum.
     */
    private static class ScoreAccumulator {
        float scoreSum = 0.0F;
        float highScoreSum = 0.0F;

        void add(float score) {
            if (score >= 0.93F) {
                scoreSum += score;
                if (score >= 0.98F) {
                    highScoreSum += score;
                }
            }
        }
    }

    private class DetectThread extends Thread {
        /**
         * Volatile so that the flag written by stop() and start() on another thread is seen by the
         * run loop.
         */
        private volatile boolean running = false;
        private DetectListener listener;

        private Classifier.ClassifierListener callback = new Classifier.ClassifierListener() {
            @Override
            public void onDetect(int imageId, long elapsedMs) {
                Logger2.debug("DetectObjectManager",
                        String.format(Locale.getDefault(), "onDetect %d (%dms)", imageId, elapsedMs));
            }

            @Override
            public void onClassify(int imageId, ClassifyResult result) {
                Logger2.debug("DetectObjectManager",
                        String.format(Locale.getDefault(), "onClassify %d (%dms)", imageId, result.durationMs));
            }

        };

        private DetectThread(DetectListener listener) {
            this.listener = listener;
        }

        private void classify(ImageItem item) {
            Classifier classifier = new Classifier();
            Logger2.debug("DetectObjectManager", "classify: " + item.path);
            Bitmap bitmap = decodeRotated(item);
            if (bitmap == null) return;
            Collection results = classifier.classify(context, bitmap, callback);
            // The bitmap is released as soon as classification returns, before the scores are
            // built.
            bitmap.recycle();
            HashMap<String,ScoreAccumulator> newScores = buildResults(results);
            // Empty when no result's top recognition reached 0.93.
            if (newScores.isEmpty()) {
                Logger2.debug("DetectObjectManager", "Detect none.");
                return;
            }
            StringBuilder log = new StringBuilder();
            String topLabel = null;
            float topScore = 0.0F;
            String topHighLabel = null;
            float topHighScore = 0.0F;
            // topHighLabel changes only when a label also takes the lead on scoreSum. After a tie
            // clears topLabel, topScore keeps the tied value, so a later larger sum can still win.
            for (Map.Entry<String,ScoreAccumulator> e : newScores.entrySet()) {
                log.append(e.getKey());
                log.append("(");
                log.append(e.getValue().scoreSum);
                log.append(", ");
                log.append(e.getValue().highScoreSum);
                log.append("), ");
                log.append(", ");
                // A tie on the top score leaves no single top label
                if (topScore == e.getValue().scoreSum) {
                    topLabel = null;
                } else if (topScore < e.getValue().scoreSum) {
                    topScore = e.getValue().scoreSum;
                    topLabel = e.getKey();
                    if (topHighScore < e.getValue().highScoreSum) {
                        topHighLabel = e.getKey();
                        topHighScore = e.getValue().highScoreSum;
                    }
                }
            }
            Logger2.debug("DetectObjectManager", "top: " + topLabel + " score:" + log.toString() + " path:" + item.path);
            String detected = null;
            // These labels are accepted only when they also lead the high-confidence scores
            if (!ignoredLabels.contains(topLabel) || topLabel.equals(topHighLabel)) {
                detected = topLabel;
            }
            if (detected != null && listener != null) {
                listener.onDetected(detected, item.dateTaken);
            }
        }

        /**
         * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees; any other value leaves the
         * bitmap unrotated. createBitmap may return the same bitmap for a zero rotation, so raw is
         * recycled only when a new bitmap was made.
         */
        private Bitmap decodeRotated(ImageItem item) {
            Bitmap raw = DetectObjectManager.this.loadBitmap(item);
            if (raw == null) return null;
            ExifInterface exif = DetectObjectManager.this.loadExif(item);
            int rotation = 0;
            if (exif != null) {
                int orientation = exif.getAttributeInt("Orientation", 1);
                if (orientation == 3) {
                    rotation = 180;
                } else if (orientation == 6) {
                    rotation = 90;
                } else if (orientation == 8) {
                    rotation = 270;
                }
            }
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotation);
            Bitmap rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
            if (rotated != raw) {
                raw.recycle();
            }
            return rotated;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so super.run() does nothing.
            super.run();
            running = true;
            while (running && nextIndex < items.size()) {
                ImageItem item = (ImageItem) items.get(nextIndex);
                try {
                    classify(item);
                } catch (UnsatisfiedLinkError e) {
                    Logger2.debug("DetectObjectManager", "Photopa notSupported");
                }
                nextIndex++;
            }
            // A stop before the end leaves nextIndex short, so no callback is made.
            if (nextIndex == items.size() && listener != null) {
                listener.onFinished();
            }
        }

    }
}
